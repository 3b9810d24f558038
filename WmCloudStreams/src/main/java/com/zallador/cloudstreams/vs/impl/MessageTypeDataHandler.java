/*
 * Base for the handlers that turn a resource request into a SOAP envelope and write its response.
 * `createHandler` picks the stream, IData or multipart subclass from a handler type and the
 * resource's builder and formatter types. `createRequest` checks that the needed builders and
 * formatters are registered, exposes the resource details and context variables on the message
 * context, and calls the subclass's `onRequest`. `processResponse` builds an output format from
 * the message context before calling `onResponse`.
 */
package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.axis2.idata.IDataConstants;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException;
import com.zallador.mediator.api.MediatorRuntimeFacade;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.webmethods.sc.StringUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.AxisConfiguration;

abstract class MessageTypeDataHandler implements ICloudStreamsLogger {

	/**
	 * Set once in the constructor and left package-visible so subclasses and `createHandler` read
	 * them directly.
	 */
	ResourceDetails resourceDetails = null;
	IDataDetails idataDetails = null;


	MessageTypeDataHandler(ResourceDetails resourceDetails,  IDataDetails idataDetails)
	{
		this.resourceDetails = resourceDetails;
		this.idataDetails = idataDetails;
	}


	protected abstract SOAPEnvelope onRequest(RequestHandler requestHandler, MessageContext msgCtx) throws AxisFault;

	/**
	 * Verification comes first, so an unregistered type fails before any property or context
	 * variable is set. BUILDER_TYPE is visible only while `onRequest` runs and is set back to null
	 * once it returns normally.
	 */
	public final SOAPEnvelope createRequest(RequestHandler requestHandler, MessageContext msgCtx) throws AxisFault
	{
		verifyResourceDetails(msgCtx);

		msgCtx.setProperty("messageType.finder", resourceDetails);

		// set internal context variable for the builder type
		String builder = resourceDetails.getRequestBuilderType();
		if (StringUtils.isNotEmpty(builder))
		{
			MediatorRuntimeFacade.setContextVariableValue(MediatorContextVariableType.BUILDER_TYPE.toQName(), builder, msgCtx);
		}
		SOAPEnvelope requestEnv =  onRequest(requestHandler,msgCtx);


		// set internal context variable for request body
		boolean requestBodyAvailable = idataDetails.getRequestBodyMetadata() != null;
		MediatorRuntimeFacade.setContextVariableValue(MediatorContextVariableType.REQUEST_BODY_AVAILABLE.toQName(), requestBodyAvailable, msgCtx);

		// set internal context variable for content type, falling back to the
		// Content-Type transport header
		String formatter = resourceDetails.getRequestMessageFormatterType();
		if (StringUtils.isEmpty(formatter))
		{
			Map<String,String> headersMap = (Map)msgCtx.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
			if (headersMap != null)
			{
				formatter = headersMap.get("Content-Type");
			}
		}
		MediatorRuntimeFacade.setContextVariableValue(MediatorContextVariableType.MESSAGE_TYPE.toQName(), formatter, msgCtx);

		// reset the builder type
		MediatorRuntimeFacade.setContextVariableValue(MediatorContextVariableType.BUILDER_TYPE.toQName(), null, msgCtx);

		return requestEnv;
	}


	protected abstract void onResponse(ResponseHandler responseHandler, MessageContext msgCtx, OMOutputFormat format) throws AxisFault;


	/**
	 * A blank CHARACTER_SET_ENCODING falls back to "utf-8". The content type is set only when
	 * non-blank, otherwise the format keeps its own default.
	 */
	public final void processResponse(ResponseHandler responseHandler, MessageContext msgCtx) throws AxisFault {

		// encoding defaults to utf-8
		OMOutputFormat format = new OMOutputFormat();
		String encoding = (String)msgCtx.getProperty(org.apache.axis2.context.MessageContext.CHARACTER_SET_ENCODING);
		if (StringUtils.isNotBlank(encoding))
		{
			format.setCharSetEncoding(encoding);
		}else
		{
			format.setCharSetEncoding("utf-8");
		}

		// use the content type of the message context if set
		String contentType = (String)msgCtx.getProperty(org.apache.axis2.Constants.Configuration.CONTENT_TYPE);
		if (StringUtils.isNotBlank(contentType))
		{
			format.setContentType(contentType);
		}
		onResponse(responseHandler,msgCtx,format);


	}

	/**
	 * An empty handler type is treated as `IDataConstants.IDATA_OBJECT_CONTENT_TYPE`, and the two
	 * cloudstreams types choose the stream handler. The multipart test then overrides that choice,
	 * whatever the handler type, when the request builder type is the IData type and the formatter
	 * is "multipart/form-data". The trace logs the handler type after any defaulting.
	 */
	public static MessageTypeDataHandler createHandler( String handlerType, ResourceDetails resourceDetails, IDataDetails idataDetails)  throws VirtualServiceRuntimeException
	{
		MessageTypeDataHandler handler = null;
		if (StringUtils.isEmpty(handlerType))
		{
			handlerType = IDataConstants.IDATA_OBJECT_CONTENT_TYPE;
		}

		if ("vnd.sag.cloudstreams".equals(handlerType) || "vnd.sag.cloudstreams+binary".equals(handlerType))
		{
			handler = new StreamMessageDataHandler(resourceDetails, idataDetails);
		}
		else
		{
			handler = new IDataMessageDataHandler(resourceDetails, idataDetails);
		}

		String builderType = resourceDetails.getRequestBuilderType();
		String formatterType = resourceDetails.getRequestMessageFormatterType();

		if ((builderType != null) && (formatterType != null)
				&& (builderType.equals(IDataConstants.IDATA_OBJECT_CONTENT_TYPE))
				&& (formatterType.equals("multipart/form-data")))
		{
			handler = new MultipartMessageDataHandler(resourceDetails, idataDetails);
		}

		msgTransLogger.trace("0301.0040", new Object[]{handlerType});

		return handler;
	}

	/**
	 * Skipped when the message has no configuration context. Empty types and the IData object
	 * content type are not checked. Response then request builders are checked first (0301.0037),
	 * then request and response formatters (0301.0038).
	 */
	private void verifyResourceDetails(MessageContext msgCtx) throws VirtualServiceRuntimeException
	{
		//Check the builder and formatter are registered
		AxisConfiguration axisConfig = null;
		if (msgCtx.getConfigurationContext() != null)
		{
			axisConfig = msgCtx.getConfigurationContext().getAxisConfiguration();
		}

		if (axisConfig != null)
		{
			ArrayList<String> types = new ArrayList<String>();
			types.add(resourceDetails.getResponseBuilderType());
			types.add(resourceDetails.getRequestBuilderType());
			for (String builder : types)
			{
				if (StringUtils.isNotEmpty(builder) && !IDataConstants.IDATA_OBJECT_CONTENT_TYPE.equals(builder))
				{
					if (axisConfig.getMessageBuilder(builder) == null)
					{
						msgTransLogger.error("0301.0037", new Object[]{builder});
						throw new VirtualServiceRuntimeException ("0301.0037", new Object[]{builder}, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
					}
				}
			}
			// The list is reused, so it must be cleared before the formatter types are added.
			types.clear();
			types.add(resourceDetails.getRequestMessageFormatterType());
			types.add(resourceDetails.getResponseMessageFormatterType());
			for (String formatter : types)
			{
				if (StringUtils.isNotEmpty(formatter) && !IDataConstants.IDATA_OBJECT_CONTENT_TYPE.equals(formatter))
				{
					if (axisConfig.getMessageFormatter(formatter) == null)
					{
						msgTransLogger.error("0301.0038", new Object[]{formatter});
						throw new VirtualServiceRuntimeException ("0301.0038", new Object[]{formatter}, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
					}
				}
			}
		}
	}


	IDataDetails getIDataDetails() {
		return idataDetails;
	}


	ResourceDetails getResourceDetails() {
		return resourceDetails;
	}

}
