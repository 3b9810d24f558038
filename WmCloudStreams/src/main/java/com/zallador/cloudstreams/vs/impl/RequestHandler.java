package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.axis2.idata.IDataConstants;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.ContextType;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.MessageMapContext;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * VS - Request Handler, responsible for converting the request into a SOAP request
 *
 */
public class RequestHandler implements IDataConstants,  ICloudStreamsLogger {

	IDataDetails idataDetails = null;
	MessageMapExecutor mapExecutor = null;
	MessageTypeDataHandler dataHandler = null;

	/**
	 * Create a Request Handler
	 *
	 * @param mapExecutor message map executor
	 * @param resourceDetails resource URL
	 * @param idataDetails body content
	 */
	public RequestHandler(MessageMapExecutor mapExecutor, ResourceDetails resourceDetails, IDataDetails idataDetails) {
		this.mapExecutor = mapExecutor;
		this.idataDetails = idataDetails;
		// The data handler is chosen once, from the request builder type. resourceDetails must be
		// non-null here.
		this.dataHandler = MessageTypeDataHandler.createHandler(
				resourceDetails.getRequestBuilderType(),
				resourceDetails, idataDetails);
	}

	/**
	 * Transforms the request into SOAP using the data handler, applies the message map
	 * if any and sets the result as the envelope of the message context
	 *
	 * @param msgCtx message context
	 * @throws AxisFault axisfault
	 */
	public void transformRequest(MessageContext msgCtx) throws AxisFault, XMLStreamException,
			ServiceException {
		SOAPEnvelope envelope=null;
		envelope = dataHandler.createRequest(this, msgCtx);

		//Set transport headers in the context.
		Map<String, String> headersMap = storeHeadersInContext(msgCtx);

		if (mapExecutor != null) {
			MessageMapContext mapContext = new MessageMapContext();
			mapContext.setMessage(envelope);
			mapContext.setHeaders(headersMap);
			mapExecutor.apply(mapContext, ContextType.IN);

			// If the message map leaves anything other than a SOAPEnvelope, the envelope built by
			// the data handler is kept.
			if (mapContext.getMessage() instanceof SOAPEnvelope) {
				envelope = (SOAPEnvelope) mapContext.getMessage();
			}
		}
		msgCtx.setEnvelope(envelope);
		if(msgTransLogger.isTraceEnabled()) {
			msgTransLogger.trace("0301.0028", new Object[]{envelope.toString()});
		}
	}



	private Map<String, String> storeHeadersInContext(MessageContext msgCtx) {
		IData headers = null;
		IDataCursor csr = null;
		String key = null;
		String val = null;
		headers = idataDetails.getRequestTransportHeaders();

		Map<String, String> headersMap = new HashMap<String, String>();
		try {
			if (headers != null) {
				csr = headers.getCursor();
				while (csr.next()) {
					key = csr.getKey();
					// Every header value must be a String; any other type fails this cast.
					val = (String) csr.getValue();
					headersMap.put(key, val);
				}
			}
		} finally {
			// The cursor is released even when the loop throws.
			if (csr != null) {
				csr.destroy();
			}
		}
		// The property is always set. With no request headers, it holds an empty map.
		msgCtx.setProperty(MessageContext.TRANSPORT_HEADERS, headersMap);
		if(msgTransLogger.isTraceEnabled()) {
			msgTransLogger.trace("0301.0026", new Object[]{headersMap});
		}
		return headersMap;
	}
}
