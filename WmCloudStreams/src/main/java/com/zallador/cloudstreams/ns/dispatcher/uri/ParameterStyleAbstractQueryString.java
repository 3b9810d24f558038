/*
 * Appends query-string parameters to a resource path. The constructor pulls the parameter values
 * and formatters out of the holder built by CloudStreamsURIBuilder. generate walks the values in
 * order, encoding and appending each non-empty String directly. A value of any other type goes
 * with its formatter to CloudstreamInteractionMetadataService.formatter, whose "name=value&..."
 * output is parsed, and each non-empty pair is encoded and appended. When RestResourceDetails is
 * supplied, each appended pair is also recorded there without encoding. encode applies URIUtil
 * query encoding and then a fixed table of extra replacements.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import com.zallador.cloudstreams.client.common.FormatterType;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService;
import com.zallador.cloudstreams.vs.api.RestResourceDetails;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public abstract class ParameterStyleAbstractQueryString implements CloudStreamsParameterStyle
{

	/**
	 * Null means generate returns resourcePath unchanged.
	 */
	private IData queryStrParamData = null;
	private IData queryStrFormatterData = null;
	private String resourcePath = null;
	private RestResourceDetails restResourceDetails = null;

	public ParameterStyleAbstractQueryString(IData queryStrData, String resourcePath)
	{

		// The holder must not be null; a missing entry leaves the matching field null.
		IDataCursor cursor = queryStrData.getCursor();
		queryStrParamData = IDataUtil.getIData(cursor, "queryStrParamData");
		queryStrFormatterData = IDataUtil.getIData(cursor, "queryStrFormatterData");
		cursor.destroy();
		this.resourcePath = resourcePath;
	}

	public ParameterStyleAbstractQueryString(IData queryStrData, String resourcePath, RestResourceDetails restResourceDetails)
	{
		this(queryStrData, resourcePath);
		this.restResourceDetails = restResourceDetails;
	}

	@Override
	public String generate() throws CloudStreamsConnectorException
	{

		StringBuilder query = new StringBuilder();

		if (queryStrParamData == null)
		{

			// No parameters to append, so resourcePath is returned as is.
			return resourcePath;
		}

		IDataCursor cursor = queryStrParamData.getCursor();
		boolean isOptionalParam = false;
		while (cursor.next())
		{

			Object param = cursor.getValue();

			// Set the query string parameters
			if (param != null)
			{
				if (param instanceof String)
				{
					String key = cursor.getKey();
					String value = (String) param;
					// Empty strings are skipped entirely, neither appended nor recorded.
					if (value == null || value.isEmpty())
					{
						isOptionalParam = true;
					}
					else
					{
						isOptionalParam = false;
					}
					if (!isOptionalParam)
					{
						if (restResourceDetails != null)
						{
							// Details receive the raw key and value, before encoding.
							restResourceDetails.addQueryParameter(key, value);
						}

						key = encode(key);
						appendQueryChar(query);
						query.append(key);
						query.append('=').append(encode(value));
					}
				}
				else
				{
					if (this.queryStrFormatterData != null)
					{
						// A non-String value with no formatter entry is not written.
						FormatterType formatter = (FormatterType) ValuesEmulator.get(this.queryStrFormatterData, cursor.getKey());
						if (formatter != null)
						{
							IData idataKey = null;
							idataKey = IDataFactory.create();
							// The formatter receives a one-entry document holding only this key
							// and value.
							ValuesEmulator.put(idataKey, cursor.getKey(), param);
							String queryString = null;
							try
							{
								queryString = CloudstreamInteractionMetadataService.formatter(formatter, idataKey);
								if (queryString != null)
								{
									// Plus signs become %2B before parsing so URLEncodedUtils
									// keeps them as '+' rather than decoding them to spaces, e.g.
									// "q=a+b" parses to value "a+b", not "a b".
									queryString = queryString.replace("+", "%2B");
									List<NameValuePair> list = URLEncodedUtils.parse(queryString, Charset.forName("UTF-8"));
									if (list != null)
									{
										Iterator<NameValuePair> itr = list.iterator();
										while (itr.hasNext())
										{
											NameValuePair pair = itr.next();
											// Pairs with a missing or empty value are dropped.
											if ((pair.getValue() != null) && (!pair.getValue().isEmpty()))
											{
												appendQueryChar(query);
												query.append(encode(pair.getName()));
												query.append('=').append(encode(pair.getValue().replace("%2B", "+")));
												if (restResourceDetails != null)
												{
													restResourceDetails.addQueryParameter(pair.getName(), pair.getValue().replace("%2B", "+"));
												}
											}
										}
									}
								}
							}
							catch (Exception e)
							{
								// Any exception from formatting, parsing or encoding, including a
								// connector exception from encode, is rewrapped as 0503.0226
								// naming the formatter service.
								String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
										.newMessage("0503.0226", new Object[] { formatter.getService() , e.getLocalizedMessage()})
										.getMessage();
								throw new CloudStreamsConnectorException(msg);
							}
						}
					}
				}
			}
		}
		// Each appended pair already starts with '?' or '&', so plain concatenation gives the full
		// path.
		String retQuery = resourcePath + query.toString();
		cursor.destroy();
		// validateParameters here always returns true, so the combined path is returned unless a
		// subclass overrides it.
		if (validateParameters(retQuery))
			return retQuery;
		return null;
	}

	private static String encode(String strToEncode) throws CloudStreamsConnectorException
	{
		String encodedString = null;
		/* UTF-8 encoding */
		final String ENCODING = "UTF-8";
		try
		{

			// A URIException from URIUtil becomes message 0503.0225 naming the string and
			// encoding.
			encodedString = URIUtil.encodeWithinQuery(strToEncode, ENCODING);
			ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.logger().debug("0503.0260",
					new String[] { "Encoded parameter before applying extra encoding: " + encodedString });
			encodedString = applyExtraEncoding(encodedString);
			ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.logger().debug("0503.0260",
					new String[] { "Encoded parameter after applying extra encoding: " + encodedString });
			return encodedString;
			
		}

		catch (URIException e1)
		{
			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0225", new Object[] { strToEncode, ENCODING , e1.getLocalizedMessage()}).getMessage();
			throw new CloudStreamsConnectorException(msg);
		}

	}

	@Override
	public boolean validateParameters(String generatedParameters)
	{
		// TODO implement if any validation on contructed query params are required
		return true;
	}

	protected void appendQueryChar(StringBuilder query)
	{
		// '?' is used only for the first pair when the path has none, e.g. "/items" becomes
		// "/items?a=1&b=2" and "/items?x=1" becomes "/items?x=1&a=1".
		if (!resourcePath.contains("?") && query.length() <= 0)
		{
			query.append('?');
		}
		else
		{
			query.append('&');
		}
	}

	/**
	 * This is a extra encoding method, to handle any special chracters which are not properly handled by {@link URIUtil#encodeWithinQuery(String)}
	 * method.
	 *
	 * @param encodedStr
	 * @return
	 */
	private static String applyExtraEncoding(String encodedStr)
	{
		for (Map.Entry<String, String> entry : getAdditionalEncoding().entrySet())
		{
			// Pattern.quote is needed because "(", "[", "*" and others are regex metacharacters.
			// No replacement contains any key character, so the HashMap's iteration order does not
			// change the result.
			encodedStr = encodedStr.replaceAll(Pattern.quote(entry.getKey()), entry.getValue());
		}
		return encodedStr;
	}

	/**
	 * Here you can add any extra special characters which are not handled by {@link URIUtil#encodeWithinQuery(String)}.
	 *
	 * @return
	 */
	private static Map<String, String> getAdditionalEncoding()
	{

		Map<String, String> extraEncoding = new HashMap<String, String>();

		extraEncoding.put("\'", "%27");
		extraEncoding.put("(", "%28");
		extraEncoding.put(")", "%29");
		extraEncoding.put("[", "%5B");
		extraEncoding.put("]", "%5D");
		extraEncoding.put("*", "%2A");
		extraEncoding.put("!", "%21");

		return extraEncoding;

	}
}
