/*
 * Chooses between a JSON handler and the default IData handler on each call, then forwards the
 * request or response to it. Requests choose by the resource's request formatter type and
 * responses by its response builder type. Only the exact string application/json selects the JSON
 * handler; any other value, or null, selects the default one. A new delegate is built for every
 * call and shares this handler's resource and IData details.
 */
package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.axis2.idata.IDataConstants;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.ResourceDetails;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

class IDataMessageDataHandler extends MessageTypeDataHandler implements IDataConstants, ICloudStreamsLogger {

	IDataMessageDataHandler(ResourceDetails resourceDetails, IDataDetails idataDetails)  {  
		super(resourceDetails, idataDetails); 
	} 
	
	@Override
	protected SOAPEnvelope onRequest(RequestHandler requestHandler, MessageContext msgCtx) throws AxisFault {
		MessageDataHandler dataHandler = findRequestDelegate(resourceDetails);
		return dataHandler.onRequest(requestHandler,msgCtx);
	}
		
	@Override
	protected void onResponse(ResponseHandler responseHandler, MessageContext msgCtx, OMOutputFormat format) throws AxisFault {
		// The response delegate is chosen independently of the request one, so a JSON request can
		// be paired with a default-built response and the reverse.
		MessageDataHandler dataHandler = findResponseDelegate(resourceDetails);
		dataHandler.onResponse(responseHandler,msgCtx,format);
	}
	
	private MessageDataHandler findRequestDelegate(ResourceDetails resourceDetails) {
		MessageDataHandler handler = null;
		String messageFormatterType=null;
		messageFormatterType =resourceDetails.getRequestMessageFormatterType();
		// The comparison is exact and case-sensitive, so a value such as application/json;
		// charset=UTF-8 falls to the default handler.
		if (messageFormatterType !=null && messageFormatterType.equals("application/json")) {
			handler = new JSONMessageDataHandler(resourceDetails, idataDetails);
		}else {
			handler = new DefaultMessageDataHandler(resourceDetails,idataDetails);
		}
		return handler;

	}
	
	private MessageDataHandler findResponseDelegate(ResourceDetails resourceDetails) {
		MessageDataHandler handler = null;
		String messageBuilderType=null;
		if (resourceDetails != null) { 
			messageBuilderType =resourceDetails.getResponseBuilderType(null);
			if (messageBuilderType !=null && messageBuilderType.equals("application/json")) {
				handler = new JSONMessageDataHandler(resourceDetails,idataDetails);
			}else {
				handler = new DefaultMessageDataHandler(resourceDetails, idataDetails);
			}
		}
		return handler;
	}
	
	
	
}
