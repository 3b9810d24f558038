/*
 * Detaches the WS-Security "Security" header blocks of the message's SOAP envelope once the
 * security processing has flagged them as processed. Blocks are first selected by the OASIS
 * WS-Security 1.0 secext namespace and then filtered by local name and processed flag. Envelopes
 * without a header are passed through, and mediate always returns true, so the message always
 * continues.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.ArrayList;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * The SecurityHeaderMediator class removes processed Security headers from a SOAP request
 */
public class SecurityHeaderMediator extends AbstractMediator {
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PGLoggingResources.LoggingFacility.MEDIATORS);
	private static WmJournalLogger logger = LOG_RES.logger();
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.synapse.mediators.Mediator#mediate(org.apache.synapse.MessageContext)
	 */
	@Override
	public boolean mediate(MessageContext synCtx) {
		boolean result = true;
		org.apache.axis2.context.MessageContext axis2Ctx = ConsumerUtil.getAxis2Context(synCtx);
		SOAPEnvelope soapEnvelope = axis2Ctx.getEnvelope();
		if (soapEnvelope != null) {
			SOAPHeader soapHeader = soapEnvelope.getHeader();
			if (soapHeader != null) {
				// Selection by namespace first means other blocks in this namespace, and Security
				// blocks in other namespaces, are never touched.
				ArrayList list = soapHeader.getHeaderBlocksWithNSURI("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
				if (list != null && list.size() > 0) {
					for (Object o : list) {
						SOAPHeaderBlock secHeader = (SOAPHeaderBlock) o;
						// Only blocks already marked processed are removed, so a Security header
						// nobody consumed stays in the message.
						if (secHeader.getLocalName().equals("Security") && secHeader.isProcessed()) {
							logger.trace("Removing processed security header with QName: " + secHeader.getQName() + " from outgoing soap request!"); 
							secHeader.detach();
						}
					}
				} else {
					// Logged only when a SOAP header exists but holds no block in this namespace;
					// an envelope without a header logs nothing.
					logger.trace("No security headers found in incoming soap request");
				}
			}
		}
		return result;
	}
}
