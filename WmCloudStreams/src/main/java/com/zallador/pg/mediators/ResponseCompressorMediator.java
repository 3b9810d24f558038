/*
 * Decides on the response path whether the reply to the client is gzipped. It compares the
 * client's Accept-Encoding, taken from the operation's inbound "In" message, with the
 * Content-Encoding already on the current message. A client accepting gzip gets compression plus
 * an explicit Content-Encoding: gzip header. A client sending exactly "*" gets compression only
 * when the response already says gzip. With no Accept-Encoding, any Content-Encoding is removed.
 * Compression is requested through a "gzipResponse" property on the message's Axis2 Options, and
 * mediate always returns true.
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

public class ResponseCompressorMediator extends AbstractMediator {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ResponseCompressorMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	private static final WmJournalLogger log = LOG_RES.logger();

	@Override
	public boolean mediate(MessageContext synCtx) {
		
		try {

			org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
			String acceptEncodingType = getTypeFromAcceptEncoding(mc);
			// Read from mc itself, i.e. the response being mediated, unlike the Accept-Encoding
			// value, which comes from the inbound message.
			String responseEncodingType = getTypeFromContentEncoding(mc);
			if (acceptEncodingType != null) {
				// contains() matches gzip anywhere in the list; for example, "deflate, gzip;q=0.5"
				// selects the gzip branch.
				if (acceptEncodingType.contains("gzip")) {
					processGZIPAndSetHeader(mc, synCtx);
				} else {
					// Only the exact value "*" reaches the check below; for example, "deflate"
					// leaves the response untouched.
					if (acceptEncodingType.equals("*")) {
						// Here no Content-Encoding header is added, because the response already
						// carries gzip.
						if (responseEncodingType != null && responseEncodingType.equals("gzip"))
							processGZIP(mc);
					}
				}
			} else {
				// With no Accept-Encoding from the client, an existing Content-Encoding header is
				// removed whatever its value.
				if (responseEncodingType != null)
					removeContentEncodingHeader(synCtx);
			}
		} catch (AxisFault ae) {
			// An AxisFault while reading Accept-Encoding is logged at debug level, and the
			// response continues unmodified.
			log.debug("0070.0075");
		}
	    return true;
	}
	
	private void processGZIPAndSetHeader(org.apache.axis2.context.MessageContext mc, MessageContext synCtx) {
		Map<String, String> headers = getTransportHeaders(synCtx);
		// When the message has no header map, a case-insensitive TreeMap is created and stored on
		// mc under TRANSPORT_HEADERS. This makes the put below visible to later readers of that
		// property, and lookups ignore header-name case.
		if (headers == null) {
			headers = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			mc.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, headers);
		}
		processGZIP(mc);
		// Set after the gzip option, so the header and the option always appear together on this
		// branch.
		headers.put("Content-Encoding", "gzip");
	}
	private void processGZIP(org.apache.axis2.context.MessageContext mc) {
		Options options = mc.getOptions();
		// New Options are created when absent, so the flag is stored on the message rather than
		// lost.
		if (options == null) {
			options = new Options();
			mc.setOptions(options);
		}
		options.setProperty("gzipResponse",Boolean.TRUE);
	}
	
	public void removeContentEncodingHeader(MessageContext synCtx) {
		log.debug("0070.0081");
		String key = "Content-Encoding";
		Map headers = getTransportHeaders(synCtx);
		// Remove the Content-Encoding header if the headers are present
		if(headers!=null) {
			HttpUtils.removeHeader(headers, key);
		}
	}

	private Map getTransportHeaders(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		return (Map) (mc.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS));
	}
	
	private String getTypeFromContentEncoding(org.apache.axis2.context.MessageContext mc) {
		Map headers = (Map)(mc.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS));
		if(headers != null && !headers.isEmpty()) {
            String ce = (String) headers.get("Content-Encoding");
            log.trace("0070.0079", new Object[] { ce });
            return ce;
        }
        return null;
	}
	
	private String getTypeFromAcceptEncoding(org.apache.axis2.context.MessageContext mc) throws AxisFault {
		OperationContext operationContext = mc.getOperationContext();
		if (operationContext != null) {
			org.apache.axis2.context.MessageContext messageContext = operationContext.getMessageContext("In");
			if (messageContext != null) {
				Map headers = (Map) messageContext.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
				if (headers != null && !headers.isEmpty()) {
					String ae = (String) headers.get("Accept-Encoding");
					log.trace("0070.0080", new Object[] { ae });
					return ae;
				}
			}
		}
		return null;
	}
}
