/*
 * Mediates a JSON resource call. On request it may validate the request IData against its
 * metadata, serializes the IData with JSONDocumentConverter, stores the text in the "jsonString"
 * context property, sets the message type and returns an empty SOAP 1.2 envelope. On response it
 * decodes JSON through jsonToDocument using metadata chosen by method and status code, may
 * validate the result, and hands it to the ResponseHandler. Both paths log the service and
 * operation names and rethrow failures as AxisFault.
 */
package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.axis2.idata.IDataConstants;
import com.zallador.cloudstreams.client.common.RESTSignatureStyleEnum;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.HttpMethods;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;

/**
 *  JSON message data handler
 *
 */
public class JSONMessageDataHandler extends MessageDataHandler implements ICloudStreamsLogger,IDataConstants {

    private static final String EMPTY_STRING = "";
    private static final String jsonEmptyString = "{}";

    /**
     * Create a new JSONMessageDataHandler
     * @param resourceDetails
     * @param idataDetails
     */
    JSONMessageDataHandler(ResourceDetails resourceDetails, IDataDetails idataDetails) {
        super(resourceDetails, idataDetails);
    }

    @Override
    public SOAPEnvelope onRequest(RequestHandler requestHandler, MessageContext msgCtx) throws AxisFault {
        IData jsonReqAsIData = null;
        NSField[] fields = null;
        fields = idataDetails.getRequestBodyMetadata();
        jsonReqAsIData = idataDetails.getRequestBody();
        // An unnamed record is built from the metadata only for validation; when there is no
        // metadata, validation is skipped even if it is enabled.
        NSRecord topRecord = new NSRecord(null);
        if (fields != null) {
            for (NSField nsField : fields) {
                topRecord.addField(nsField);
            }
            if(idataDetails.isValidate()){
                MessageUtils.validateAgainstDocType(jsonReqAsIData, topRecord);
            }
        }
        String json = jsonEmptyString;
        try {
            RESTSignatureStyleEnum restSignatureStyle = resourceDetails.getRestSignatureStyle();
            boolean isExcludeRoot = resourceDetails.isExcludeRootInRequest();
            // Only WITH_DOCUMENT_ROOT combined with root exclusion strips the outer key. For
            // example, a body {order:{id:1}} is sent as {"id":1}.
            if(RESTSignatureStyleEnum.WITH_DOCUMENT_ROOT == restSignatureStyle && isExcludeRoot){
                msgTransLogger.debug("0301.0072","With complianceLevel as New and excludeRoot as true need to remove root");
                IData requestBody = idataDetails.getRequestBody();
                IDataMap map = new IDataMap(requestBody);
                // An empty body leaves json as "{}".
                if(map.size() > 0){
                    // Only the first value of the body map is serialized; any other top-level
                    // entries are not sent.
                    Object object = map.values().toArray()[0];
                    // An array value is sent as a top-level JSON array. For example, {items:[a,b]}
                    // goes out as [a,b].
                    if (object != null && object instanceof IData[]) {
                        msgTransLogger.debug("0301.0072","handling an json array in request");
                        IData[] idataArray = (IData[]) object;
                        json = JSONDocumentConverter.documentArrayToJSON(idataArray);
                    }else {
                        // Any non-array value is cast to IData; idataDetails is changed so
                        // documentToJSON encodes the inner document.
                        IData idata = (IData) object;
                        idataDetails.setRequestBody(idata);
                        json = JSONDocumentConverter.documentToJSON(idataDetails);
                    }
                }
                // The request metadata is replaced by the fields under the root record, so later
                // readers of it see the fields below the root.
                NSField[] requestBodyMetadata = handleRequestMetadataWithDocumentRoot();
                idataDetails.setRequestBodyMetadata(requestBodyMetadata);
            }else{
                json = JSONDocumentConverter.documentToJSON(idataDetails);
            }
            // The serialized text reaches later stages only through this property; the envelope
            // returned below is empty.
            msgCtx.setProperty("jsonString", json);
            // Sets messageType for REST resources from the builder type or the HTTP method.
            initRequestMessageContext(msgCtx);
            SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
            SOAPEnvelope envelope = factory.getDefaultEnvelope();
            return envelope;
        } catch (Exception e) {
            AxisService as = msgCtx.getAxisService();
            AxisOperation ao = msgCtx.getAxisOperation();
            MSG_TRANSLATION_RES.logger().debug("0301.0006", new Object[] {
                            as == null ? EMPTY_STRING : as.getName(),
                            ao == null ? EMPTY_STRING : ao.getName(),
                            e.getMessage() }, e);
            throw AxisFault.makeFault(e);
        }
    }

    @Override
    public void onResponse(ResponseHandler responseHandler, MessageContext msgCtx,
                           OMOutputFormat format) throws AxisFault {
        IData idata = null;
        IData response = null;
        // valueOf requires the method name to match an HttpMethods constant exactly, otherwise it
        // throws IllegalArgumentException outside the try.
        HttpMethods method = HttpMethods.valueOf( resourceDetails.getMethod().getName() );
        NSField[] responseMetadata = idataDetails.getResponseBodyMetadata(method, responseHandler.getStatusCode());
        try {
            response = JSONDocumentConverter.jsonToDocument(msgCtx, idata, resourceDetails, responseMetadata);
        } catch (UnsupportedEncodingException e) {
            // Encoding errors and I/O errors are logged at debug level and converted to AxisFault
            // in the same way.
            AxisService as = msgCtx.getAxisService();
            AxisOperation ao = msgCtx.getAxisOperation();
            MSG_TRANSLATION_RES.logger().debug("0301.0006", new Object[] {
                            as == null ? EMPTY_STRING : as.getName(),
                            ao == null ? EMPTY_STRING : ao.getName(),
                            e.getMessage() }, e);
            throw AxisFault.makeFault(e);
        } catch (IOException e) {
            AxisService as = msgCtx.getAxisService();
            AxisOperation ao = msgCtx.getAxisOperation();
            MSG_TRANSLATION_RES.logger().debug("0301.0006", new Object[] {
                            as == null ? EMPTY_STRING : as.getName(),
                            ao == null ? EMPTY_STRING : ao.getName(),
                            e.getMessage() }, e);
            throw AxisFault.makeFault(e);
        }

        if(idataDetails.isValidate()){
            NSRecord topRecord = null;
            // Validation runs only when it is enabled and both the response and its metadata
            // exist.
            if (response != null && responseMetadata != null) {
                topRecord = new NSRecord(null);
                for (NSField nsField : responseMetadata) {
                    topRecord.addField(nsField);
                }
                MessageUtils.validateAgainstDocType(response, topRecord);
            }
        }
        // The response is handed over whether or not validation ran.
        responseHandler.setResponse(response);
    }

}
