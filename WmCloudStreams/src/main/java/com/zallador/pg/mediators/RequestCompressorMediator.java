/*
 * Synapse mediator that reads the Content-Encoding header the client sent and changes how the
 * outgoing request is sent. The header comes from the inbound "In" message of the current
 * operation, not from the message being mediated. For gzip, the mediator sets Axis2 client options
 * that ask for a compressed request and accept a gzipped reply. For any other encoding, it removes
 * Content-Encoding from the current message's transport headers. With no header, nothing changes,
 * and mediate always returns true, so mediation continues.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.OperationContext;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class RequestCompressorMediator extends AbstractMediator {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(RequestCompressorMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	private static final WmJournalLogger log = LOG_RES.logger();
	
	@Override
	public boolean mediate(MessageContext synCtx) {

		try {
			org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
			// Null when there is no operation context, no "In" message, or an empty or missing
			// header map; in that case the message is left untouched.
			String requestEncodingType = getTypeFromContentEncoding(mc);
			if (requestEncodingType != null) {
				// The match is exact and case-sensitive: "gzip" enables compression, while values
				// such as "GZIP" or "gzip, deflate" fall to the header-removal branch.
				if (requestEncodingType.equals("gzip")) {
					processGZIP(mc);
				} else {
					removeContentEncodingHeader(synCtx);
				}
			}
		} catch (AxisFault ae) {
			// An AxisFault while reading the header is only logged at debug level, and the message
			// passes on unchanged.
			log.debug("0070.0075");
		}
		return true;
	}

	private void processGZIP(org.apache.axis2.context.MessageContext mc) {
		Options options = mc.getOptions();
		// New Options are attached to mc when none exist, so the two properties below are stored
		// on the message rather than lost.
		if (options == null) {
			options = new Options();
			mc.setOptions(options);
		}
		options.setProperty("transport.http.acceptGzip", Boolean.TRUE);
		options.setProperty("transport.http.gzipRequest", Boolean.TRUE);
	}

	public void removeContentEncodingHeader(MessageContext synCtx) {
		log.debug("0070.0078");
		String key = "Content-Encoding";
		// These are the transport headers of the message being mediated, so the inbound message
		// the encoding was read from keeps its header.
		Map headers = getTransportHeaders(synCtx);
		// Remove the Content-Encoding header if the headers are present
		if (headers != null) {
			HttpUtils.removeHeader(headers, key);
		}
	}

	private Map getTransportHeaders(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		return (Map) (mc.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS));
	}

	private String getTypeFromContentEncoding(org.apache.axis2.context.MessageContext mc) throws AxisFault {
		OperationContext operationContext = mc.getOperationContext();
		if (operationContext != null) {
			org.apache.axis2.context.MessageContext messageContext = operationContext.getMessageContext("In");
			if (messageContext != null) {
				Map headers = (Map) messageContext.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
				if (headers != null && !headers.isEmpty()) {
					String contentEncoding = (String) headers.get("Content-Encoding");
					log.trace("0070.0077", new Object[] { contentEncoding });
					return contentEncoding;
				}
			}
		}
		return null;
	}
}
