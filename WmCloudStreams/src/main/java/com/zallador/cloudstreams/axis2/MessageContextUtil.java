package com.zallador.cloudstreams.axis2;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.util.JavaUtils;

/**
 * Convenient utility class for dealing with static members and methods of Axis2 classes.
 * 
 * 
 */
public final class MessageContextUtil {

    /**
     * Method used to get the SOAPAction from the MessageContext.
     *
     * @param messageContext Message context from which action will be retrieved
     * @return SoapAction if one is found
     */
    public static String findSOAPAction(MessageContext messageContext) {

        String soapActionString = null;
        //Check the global out flag for SOAP 1.2
        Parameter parameter =
                messageContext.getTransportOut().getParameter("OmitSOAP12Action");
        // With OmitSOAP12Action set to true, SOAP 1.2 gets an empty quoted action and every other
        // source is skipped. SOAP 1.1 falls through.
        if (parameter != null &&
                JavaUtils.isTrueExplicitly(parameter.getValue())) {
            // test for soap 1.1
            if (!messageContext.isSOAP11()) {
                // soap 1.2
                return "\"\"";
            }
        }
        // if present, this overrides the automatic optimization
        Object disableSoapAction = messageContext.getOptions().getProperty(
                "disableSoapAction");
        // When disableSoapAction is true, the action stays null and only the SOAP 1.1 default
        // below can apply.
        if (!JavaUtils.isTrueExplicitly(disableSoapAction)) {
            soapActionString = messageContext.getSoapAction();
            if (soapActionString == null || soapActionString.length() == 0) {
                // Order of sources: explicit soapAction, then wsa:Action, then the operation's
                // soapAction. Empty strings count as absent.
                soapActionString = messageContext.getWSAAction();
                // wsa:Action has higher precedence than operation's soapAction
                if (messageContext.getAxisOperation() != null && (soapActionString == null || soapActionString.length() == 0)) {
                    soapActionString = messageContext.getAxisOperation().getSoapAction();
                }
            }

        }
        // Only null is replaced; an empty string from the operation is returned as is, and SOAP
        // 1.2 may return null.
        if (soapActionString == null && messageContext.isSOAP11()) {
            soapActionString = "\"\"";
        }

        return soapActionString;
    }
}
