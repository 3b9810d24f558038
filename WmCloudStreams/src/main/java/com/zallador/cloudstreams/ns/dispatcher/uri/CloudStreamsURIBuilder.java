/*
 * Collects the parameters of one request and turns a resource path into the final request URI. The
 * constructor checks the parameter definitions against the supplied values and gives "Record"
 * parameters a default formatter. It then sorts active parameters into URI-context values and
 * query-string values with their formatters, and wraps the query parts in queryStrData. generate
 * fills path placeholders through ParameterStyleURIContext, then appends the query string through
 * ParameterStyleQueryString. The two-argument form also copies a query pair already in the path
 * into RestResourceDetails. finalPath nulls all collected data afterwards, so a builder serves a
 * single generate call.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.RestResourceDetails;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class CloudStreamsURIBuilder
{
	/**
	 * Matches one query parameter starting at '?' or '&': the name, then an optional '=' and a
	 * value that runs up to the next '&' or '#'.
	 */
	final String queryStringPattern = "[?&]([^=]+)(=([^&#]*))?";

	/**
	 * Holds queryStrParamData and queryStrFormatterData under those key names, each only when
	 * non-empty; ParameterStyleAbstractQueryString reads them back by these names.
	 */
	private IData queryStrData = null;
	private IData queryStrParamData = null;
	private IData queryStrFormatterData = null;
	/**
	 * Values of active URI_CONTEXT parameters keyed by name, used to fill {name} placeholders in
	 * the path.
	 */
	private IData uriContextParamData = null;
	private CustomParameter[] customParameters = null;

	public CloudStreamsURIBuilder(CustomParameter[] parameters, IData paramPipeline) throws CloudStreamsConnectorException
	{
		queryStrData = IDataFactory.create();
		queryStrParamData = IDataFactory.create();
		queryStrFormatterData = IDataFactory.create();
		uriContextParamData = IDataFactory.create();
		this.customParameters = parameters;
		// Runs after the four holders exist, because extractParam writes into them.
		populateParams(parameters, paramPipeline);
	}

	private void populateParams(CustomParameter[] parameters, IData parameterValues) throws CloudStreamsConnectorException
	{

		// A null definition array or a null value document raises a connector exception with
		// message 0503.0103 naming "document".
		if (parameters == null)
		{
			// Throw an exception
			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0103", new Object[] { "document" }).getMessage();

			throw new CloudStreamsConnectorException(msg);
		}
		if (parameterValues == null)
		{
			// Throw Exception
			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0103", new Object[] { "document" }).getMessage();
			throw new CloudStreamsConnectorException(msg);
		}

		for (int i = 0; i < parameters.length; i++)
		{

			// A "Record" parameter must carry a documentRef. If it has no formatter, the
			// paramFormatter service is set on the passed CustomParameter itself, so the caller's
			// array sees the change.
			if (parameters[i].getDataType() != null && parameters[i].getDataType().equals("Record"))
			{
				if (parameters[i].getDocumentRef() == null || parameters[i].getDocumentRef().length() <= 0)
				{
					String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0103", new Object[] { "documentRef" }).getMessage();

					throw new CloudStreamsConnectorException(msg);
				}
				if (parameters[i].getFormatter() == null)
				{
					// Set a default formatter service
					IData formatter = IDataFactory.create();
					ValuesEmulator.put(formatter, "service", "wm.cloudstreams.service.util.formatters:paramFormatter");
					ValuesEmulator.put(formatter, "type", "paramFormatter");
					parameters[i].setFormatter(formatter);
				}
			}

			// The required check covers only parameters without a formatter. The value is cast to
			// String, so a non-String value raises ClassCastException, and an empty string counts
			// as missing.
			if (parameters[i].getFormatter() == null && parameters[i].isRequired())
			{
				String paramValue = (String) ValuesEmulator.get(parameterValues, parameters[i].getName());
				if (paramValue == null || paramValue.isEmpty())
				{
					// Throw an exception
					String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0103", new Object[] { parameters[i].getName() }).getMessage();

					throw new CloudStreamsConnectorException(msg);
				}
			}
			// Every parameter passes through extractParam once the checks succeed; inactive ones
			// and types other than query string or URI context are ignored there.
			extractParam(parameters, parameterValues, i);
		}
		// Sub-documents are added only when non-empty, so with no query-string parameters
		// queryStrData stays empty and finalPath skips query handling.
		if (IDataUtil.size(queryStrParamData.getCursor()) > 0)
		{
			ValuesEmulator.put(queryStrData, "queryStrParamData", queryStrParamData);
		}
		if (IDataUtil.size(queryStrFormatterData.getCursor()) > 0)
		{
			ValuesEmulator.put(queryStrData, "queryStrFormatterData", queryStrFormatterData);
		}
	}

	protected void extractParam(CustomParameter[] parameters, IData parameterValues, int i)
	{
		if (parameters[i].getType().equals(ParameterStyleType.QUERYSTRING_PARAM.name()) && parameters[i].isActive())
		{
			if (parameters[i].getFormatter() != null)
			{
				if (queryStrFormatterData == null)
				{
					queryStrFormatterData = IDataFactory.create();
				}
				// The formatter is keyed by the same name as the value stored below, which lets
				// the query style pair them.
				ValuesEmulator.put(queryStrFormatterData, parameters[i].getName(), parameters[i].getFormatter());
			}
			ValuesEmulator.put(queryStrParamData, parameters[i].getName(), ValuesEmulator.get(parameterValues, parameters[i].getName()));
		}
		else if (parameters[i].getType().equals(ParameterStyleType.URI_CONTEXT.name()) && parameters[i].isActive())
		{
			ValuesEmulator.put(uriContextParamData, parameters[i].getName(), ValuesEmulator.get(parameterValues, parameters[i].getName()));
		}
	}

	public String generate(String resourcePath) throws CloudStreamsConnectorException
	{
		// Handle URI context
		String finalPath = new ParameterStyleURIContext(this.uriContextParamData, resourcePath, this.customParameters).generate();
		// ParameterStyleURIContext returns null when placeholders remain unfilled; the original
		// resourcePath is then used with none of its placeholders filled.
		return finalPath(finalPath != null ? finalPath : resourcePath, null);
	}

	private String finalPath(String finalPath, RestResourceDetails restResourceDetails) throws CloudStreamsConnectorException
	{
		// Handle query string params
		if (IDataUtil.size(queryStrData.getCursor()) > 0)
		{
			// With details present, the query style also records each appended pair in them.
			if (restResourceDetails != null)
			{
				finalPath = new ParameterStyleQueryString(queryStrData, finalPath, restResourceDetails).generate();
			}
			else
			{
				finalPath = new ParameterStyleQueryString(queryStrData, finalPath).generate();
			}
		}
		// All holders are cleared after use, so getters return null afterwards and a later
		// generate call has no URI-context data to read.
		queryStrData = null;
		queryStrParamData = null;
		queryStrFormatterData = null;
		uriContextParamData = null;
		return finalPath;
	}

	/**
	 * Genereate the path based on the parameter styles
	 * 
	 * @param resourcePath
	 * @return
	 * @throws CloudStreamsConnectorException
	 */
	@SuppressWarnings("rawtypes")
	public String generate(String resourcePath, RestResourceDetails restResourceDetails) throws CloudStreamsConnectorException
	{

		// Handle URI context
		String finalPath = new ParameterStyleURIContext(this.uriContextParamData, resourcePath, this.customParameters).generate();
		// Extract query string parameters of the resource path and add them to the resource details
		String queryStringParams = getQueryStringParams(resourcePath);
		// Only the first query parameter of the path is found, e.g. "/x?a=1&b=2" adds only a=1 to
		// the details.
		if (queryStringParams != null)
		{
			// Names and values are decoded with the platform default charset.
			List<NameValuePair> queryStringNVPairs = URLEncodedUtils.parse(queryStringParams, Charset.defaultCharset());
			if (queryStringNVPairs != null && queryStringNVPairs.size() > 0)
			{
				Iterator itr = queryStringNVPairs.iterator();
				while (itr.hasNext())
				{
					NameValuePair pair = (NameValuePair) itr.next();
					restResourceDetails.addQueryParameter(pair.getName(), pair.getValue());
				}
			}
		}

		return finalPath(finalPath != null ? finalPath : resourcePath, restResourceDetails);
	}

	private String getQueryStringParams(String resourcePath)
	{
		if (resourcePath == null)
			return null;
		// The pattern is compiled on every call.
		Pattern queryStringRegex = Pattern.compile(queryStringPattern);
		Matcher matcher = queryStringRegex.matcher(resourcePath);
		if (matcher.find())
		{
			// substring(1) drops the leading '?' or '&', so "/items?limit=5&x=1" yields "limit=5".
			return ((matcher.group()).substring(1));
		}
		return null;
	}

	/**
	 * @return the queryStrData
	 */
	public IData getQueryStrData()
	{
		return queryStrData;
	}

	/**
	 * @param queryStrData the queryStrData to set
	 */
	public void setQueryStrData(IData queryStrData)
	{
		// finalPath expects this document to hold the "queryStrParamData" and
		// "queryStrFormatterData" entries.
		this.queryStrData = queryStrData;
	}

	/**
	 * @return the queryStrParamData
	 */
	public IData getQueryStrParamData()
	{
		return queryStrParamData;
	}

	/**
	 * @return the queryStrFormatterData
	 */
	public IData getQueryStrFormatterData()
	{
		return queryStrFormatterData;
	}

	/**
	 * @return the customParameters
	 */
	public CustomParameter[] getCustomParameters()
	{
		return customParameters;
	}

	/**
	 * @param customParameters the customParameters to set
	 */
	public void setCustomParameters(CustomParameter[] customParameters)
	{
		this.customParameters = customParameters;
	}
}
