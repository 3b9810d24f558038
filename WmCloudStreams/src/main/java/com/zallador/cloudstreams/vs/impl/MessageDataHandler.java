package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.zallador.cloudstreams.vs.api.ResourceType;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.commons.lang.StringUtils;

/**
 * Generic message data handler. Subclass to handle resource-specific mediation.
 *
 */
public class MessageDataHandler {

    ResourceDetails resourceDetails;
    IDataDetails idataDetails;

    /**
     * Create a new MessageDataHandler
     * @param resourceDetails
     * @param idataDetails
     */
    public MessageDataHandler(ResourceDetails resourceDetails, IDataDetails idataDetails) {
        this.resourceDetails = resourceDetails;
        this.idataDetails = idataDetails;
    }

    /**
     * Generic implementation handling the default use case. Subclass to perform additional or custom mediation.
     *
     * @param requestHandler
     * @param msgCtx
     *
     * @return A new default SOAP 1.2 envelope
     *
     * @throws org.apache.axis2.AxisFault
     */
    public SOAPEnvelope onRequest(RequestHandler requestHandler, MessageContext msgCtx) throws AxisFault {
        SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
        SOAPEnvelope envelope = factory.getDefaultEnvelope();

        return envelope;
    }

    /**
     * Generic implementation handling the default use case; does nothing. Subclass to perform additional or custom mediation.
     *
     * @param responseHandler
     * @param msgCtx
     * @param format
     *
     * @throws org.apache.axis2.AxisFault
     */
    public void onResponse(ResponseHandler responseHandler, MessageContext msgCtx, OMOutputFormat format) throws AxisFault {
    }


    /**
     * Set the message type so AXISEngine chooses the right message formatter/builder
     *
     * @param msgCtx
     */
    public void initRequestMessageContext(MessageContext msgCtx) {
        // messageType is set only for REST resources; other types leave the context unchanged.
        boolean isRest = resourceDetails.getResourceType() == ResourceType.REST;
        String method = resourceDetails.getMethod().getName();
        if(isRest){
            String builder = resourceDetails.getRequestBuilderType();
            // Without a configured builder type, DELETE and GET use form-urlencoded and every
            // other method uses application/xml. A configured type applies to all methods.
            if( StringUtils.isEmpty(builder)){
                if("DELETE".equalsIgnoreCase(method) || "GET".equalsIgnoreCase(method)){
                    msgCtx.setProperty("messageType","application/x-www-form-urlencoded");
                }else{
                    msgCtx.setProperty("messageType","application/xml");
                }
            }else{
                msgCtx.setProperty("messageType",builder);
            }
        }
    }


    /**
     * With document root, request body metadata is a NSRecord with root tag.
     *
     * Remove the document root so can get the fields under document
     * @return
     */
    protected NSField[] handleRequestMetadataWithDocumentRoot(){
        NSField[] metadataFields = idataDetails.getRequestBodyMetadata();
        if(metadataFields!= null && metadataFields.length > 0){
            NSField rootRecord = metadataFields[0];
            if(rootRecord instanceof NSRecord){
                NSRecord bodyRecord = (NSRecord) rootRecord;
                return bodyRecord.getFields();
            }
        }
        return metadataFields;
    }
}
