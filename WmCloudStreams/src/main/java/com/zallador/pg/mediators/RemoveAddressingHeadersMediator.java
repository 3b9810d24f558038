/*
 * Removes WS-Addressing header blocks from a message's SOAP header, covering both the 2004/08
 * submission namespace and the 2005/08 final namespace. It does this only when the Axis2 context
 * carries the "isAddressingHeadersAddedByESB" property, and afterwards sets
 * "disableAddressingForOutMessages" on that context. mediate checks the envelope, header and
 * property, then calls the two private removers in turn. Each remover detaches every block in its
 * namespace and logs a trace naming its label.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Mediator to remove the Submission and Final WS-Addressing headers from the SOAP header
 * when they were added by the ESB, and to disable addressing for the outgoing message.
 */
public class RemoveAddressingHeadersMediator extends AbstractMediator {
    public static WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.MEDIATORS).logger();
    
    /**
     * Labels passed to the trace messages so the log shows which addressing namespace a removal
     * count belongs to.
     */
    public static final String WSA_SUBMISSION = "Submission";
    public static final String WSA_FINAL = "Final";

    @Override
    public boolean mediate(MessageContext synCtx) {
        boolean result = true;
        SOAPEnvelope env = synCtx.getEnvelope();
        if (env != null) {
        	org.apache.axis2.context.MessageContext axisCtx = ConsumerUtil.getAxis2Context(synCtx);
        	
            SOAPHeader soapHeader = env.getHeader();
            if (soapHeader != null) {
                // The property is only tested for presence, so any non-null Boolean, including
                // false, leads to the headers being removed.
                Boolean isAddressingAddedByEsb = (Boolean)axisCtx.getProperty("isAddressingHeadersAddedByESB");
            	if(isAddressingAddedByEsb !=null){
            		removeSubmissionHeaders(soapHeader);
            		removeFinalHeaders(soapHeader);
            		
            		// Disable the addressing feature for the outgoing message so the
            		// runtime (axis2) does not process addressing again
                    axisCtx.setProperty("disableAddressingForOutMessages", true);            	   
            	}        	
            }
        }
        // result is never changed, so this mediator returns true on every path, including a
        // missing envelope or header.
        return result;
    }

    private void removeSubmissionHeaders(SOAPHeader header) {
        int count = 0;
        ArrayList<OMElement> list = header.getHeaderBlocksWithNSURI("http://schemas.xmlsoap.org/ws/2004/08/addressing");
        
        if (list != null && !list.isEmpty()) {
            for (OMElement headerBlock : list) {
                headerBlock.detach();
                count++;
            }
            // For example, three detached blocks are logged with the arguments {3, "Submission"};
            // an empty or null list logs the label alone.
            logger.trace("0070.0061", new Object[] {count, WSA_SUBMISSION});
        } else {
            logger.trace("0070.0062", WSA_SUBMISSION);
        }
    }

    private void removeFinalHeaders(SOAPHeader header) {
        int count = 0;
        ArrayList<OMElement> list = header.getHeaderBlocksWithNSURI("http://www.w3.org/2005/08/addressing");
        if (list != null && !list.isEmpty()) {
            for (OMElement headerBlock : list) {
                headerBlock.detach();
                count++;
            }
            logger.trace("0070.0061", new Object[] {count, WSA_FINAL});
        } else {
            logger.trace("0070.0062", WSA_FINAL);
        }        
    }

    @SuppressWarnings("unused")
    private void removeAddressingNamespace(SOAPHeader header, String wsaNS) {
        Iterator namespaces = header.getAllDeclaredNamespaces();
        while (namespaces.hasNext()) {
            OMNamespace ns = (OMNamespace) namespaces.next();
            if (ns.getNamespaceURI().equals(wsaNS)) {
                // the namespace is found but not removed
                break;
            }
        }     
    }
}
