/*
 * Strips WS-Security header blocks from the SOAP envelope carried by a Synapse message. mediate
 * reaches the Axis2 message context and collects the header blocks in the OASIS WSS secext
 * namespace. It detaches each block whose local name is Security and that is already marked
 * processed, and leaves unprocessed blocks in place. The method always returns true, so the
 * mediation sequence carries on whether or not anything was removed.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * This mediator searches for and deletes WS security headers from outgoing soap requests
 */

public class SecurityHeaderMediator extends AbstractMediator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            PGLoggingResources.LoggingFacility.MEDIATORS);

    private static WmJournalLogger logger = LOG_RES.logger();

    @SuppressWarnings({"unchecked"})
    @Override
    public boolean mediate(MessageContext synCtx) {

        boolean result = true;

        org.apache.axis2.context.MessageContext axis2Ctx = ConsumerUtil.getAxis2Context(synCtx);
        SOAPEnvelope soapEnvelope = axis2Ctx.getEnvelope();

        // Both the envelope and its header may be absent; in either case nothing is touched and
        // the message passes on unchanged.
        if (soapEnvelope != null) {
            SOAPHeader soapHeader = soapEnvelope.getHeader();
            if (soapHeader != null) {
                // iterate over all secext security headers
                ArrayList list = soapHeader.getHeaderBlocksWithNSURI("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
                SOAPHeaderBlock secHeader;
                if (list != null && list.size() > 0) {
                    for (Object o : list) {
                        secHeader = (SOAPHeaderBlock) o;

                        // Blocks in the same namespace with a different local name are left alone.
                        if (secHeader.getLocalName().equals("Security")) {
                            // remove only if processed
                            if (secHeader.isProcessed()) {
                                logger.trace("Removing processed security header with QName: " + secHeader.getQName() + " from outgoing soap request!");
                                // Detaching removes the block from its parent header, so it is no
                                // longer part of the envelope.
                                secHeader.detach();
                            }
                        }
                    }
                } else {
                    logger.trace("No security headers found in incoming soap request");
                }
            }
        }

        return result;
    }
}
