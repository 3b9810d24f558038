/*
 * Converts IData documents to JSON request text and turns JSON responses back into IData.
 * documentToJSON and documentArrayToJSON encode with IDataJSONCoder in UTF-8, and the array
 * variant joins the encoding of each element into one JSON array. jsonToDocument reads the HTTP
 * status from the Axis2 message context and takes the response text from the "jsonString" context
 * property on success or from the SOAP body on error. It then decodes that text and passes the
 * result to handleJSONRootCreation. That step re-keys the result under the resource name
 * configured for the status, but only when the resource excludes the root in responses for that
 * status.
 */
package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.util.coder.IDataJSONCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.http.HttpStatus;
import org.codehaus.jettison.json.JSONObject;

/**
 * JSON serialization/deserialization (IData <-> JSON)
 */
public class JSONDocumentConverter implements ICloudStreamsLogger {
    /**
     * Key read from the decoded response to find array content, which is then re-keyed under the
     * resource name.
     */
    private static final String ROOT_ARRAY_KEY = "$rootArray";
    private static final String EMPTY_STRING = "";
    /**
     * The same name is passed to JSON_ENCODING.valueOf and to the String charset lookup, so it
     * must be valid for both.
     */
    private static final String UTF8 = "UTF8";
    /**
     * Returned when there is no request body, and used as the default response text for statuses
     * other than 500; it decodes to an empty document.
     */
    private static final String jsonEmptyString = "{}";
    /**
     * Default response text for status 500: a document with an empty Exception field, so a 500
     * with no readable body still yields an Exception key.
     */
    private static final String exceptionEmptyString = "{\"Exception\":\""+ EMPTY_STRING +"\"}";

    /**
     *
     * @param idataDetails
     * @return IData as JSON String
     *
     * @throws Exception
     */

    public static String documentToJSON(IDataDetails idataDetails) throws Exception {
        IData requestBody = idataDetails.getRequestBody();
        String json = null;

        // A null request body yields "{}" rather than an exception.
        if (requestBody != null){
            try {
                String encoding = UTF8;
                IDataJSONCoder jsonCoder = new IDataJSONCoder();
                // The coder encodes with this encoding and the bytes are decoded with it below, so
                // the returned string matches the encoded bytes.
                jsonCoder.setEncoding(IDataJSONCoder.JSON_ENCODING.valueOf(encoding));
                ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
                jsonCoder.encode(encodedStream, requestBody);
                json = new String(encodedStream.toByteArray(), encoding);
                msgTransLogger.debug("0301.0072", "Converted IData " + requestBody + " to this JSON " + json);

                return json;
            } catch (Exception e) {
                throw e;
            }
        }
        return jsonEmptyString;
    }

    /**
     * Convert Array of IData to JSON string
     * @param idataArray
     * @return
     * @throws Exception
     */

    public static String documentArrayToJSON(IData[] idataArray) throws Exception {
        String json = jsonEmptyString;

        IDataJSONCoder jsonCoder = new IDataJSONCoder();
        jsonCoder.setEncoding(IDataJSONCoder.JSON_ENCODING.valueOf(UTF8));

        // Builds the array text by hand, encoding each element separately with commas only between
        // elements. For example, three documents give "[a,b,c]", and an empty array gives "[]",
        // not "{}".
        StringBuilder builder = new StringBuilder("[");
        IData eachIdata = null;
        for(int i=0; i<idataArray.length; i++){
            eachIdata = idataArray[i];
            // A fresh stream per element, so each intermediate string holds only that element's
            // JSON.
            ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
            try {
                jsonCoder.encode(encodedStream, eachIdata);

                String intermediateJson = new String(encodedStream.toByteArray(), UTF8);
                builder.append(intermediateJson);
                if ( (i+1) != idataArray.length ) {
                    builder.append(",");
                }

            } catch (Exception e) {
                throw e;
            }
        }
        builder.append("]");
        json = builder.toString();
        msgTransLogger.debug("0301.0072", "json created out of idata array is  "+ json);
        return json;
    }

    /**
     *
     * @param messageContext
     * @param idata
     * @param resourceDetails
     * @param responseMetadata
     * @return JSON response as IData
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    public static IData jsonToDocument(MessageContext messageContext, IData idata, ResourceDetails resourceDetails, NSField[] responseMetadata)
            throws IOException, UnsupportedEncodingException {
        String jsonString = null;
        // Defaults to 500 when the context carries no Integer status, which also selects the
        // Exception-shaped default text below.
        int statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
        Object statusCodeObj = messageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        if (statusCodeObj instanceof Integer) {
            statusCode = (Integer) statusCodeObj;
        }
        msgTransLogger.trace("0301.0072","Response status code = "+statusCode);
        //Initialize the jsonString with empty and updates when valid jsonString is found
        jsonString = statusCode==HttpStatus.SC_INTERNAL_SERVER_ERROR ? exceptionEmptyString : jsonEmptyString;
        msgTransLogger.trace("0301.0072","jsonString initialized to "+jsonString);
        // Treated as an error when the status is 400 or above, or when the resource maps no
        // response resource name to this status. For example, a 201 is an error if only 200 is
        // mapped.
        boolean errorResponse = statusCode > 399 || resolveResponseResourceName(statusCode, resourceDetails) == null;
        msgTransLogger.debug("0301.0072"," errorResponse ? "+errorResponse);
        if(!errorResponse) {
            // The success path may still return text from the SOAP body for statuses outside 2xx.
            jsonString = getJSONStringOnSuccess(messageContext, jsonString, statusCode);
        }else{
            jsonString = getJSONStringOnError(messageContext, jsonString);
            msgTransLogger.error("0301.0072", "Received error message: "+jsonString);
        }
        // The chosen text is decoded first; the root re-keying runs only once decoding has
        // succeeded.
        if (jsonString != null) {
            IDataJSONCoder jsonCoder = new IDataJSONCoder();
            try {
                idata = jsonCoder.decode(new ByteArrayInputStream(jsonString
                        .getBytes(UTF8)));
            } catch (Exception e) {
                // A decoding failure becomes an IOException carrying the raw response text, and
                // the Content-Type transport header is logged to help diagnose the failure.
                String contentType = "UNKNOWN";
                if (messageContext.getProperty("TRANSPORT_HEADERS") != null) {
                    // TRANSPORT_HEADERS is expected to be a HashMap; if the header is absent,
                    // contentType becomes null rather than "UNKNOWN".
                    HashMap transportHeadersMap = (HashMap) messageContext.getProperty("TRANSPORT_HEADERS");
                    contentType = (String) transportHeadersMap.get("Content-Type");
                }
                msgTransLogger.error("0301.0072","Error while processing response message having content type: "+contentType, e);
                String errorMessage = "Error parsing response message: " + jsonString;
                throw new IOException(errorMessage);
            }

            try{
                idata = handleJSONRootCreation(messageContext, idata, resourceDetails, responseMetadata);
                msgTransLogger.trace("0301.0072"," jsonString as IData => \n"+idata);
            }catch(Exception e){
                // An AxisFault from root handling passes through unchanged; any other exception is
                // logged with the service and operation names and wrapped by AxisFault.makeFault.
                if(e instanceof AxisFault){
                    throw (AxisFault)e;
                }
                AxisService as = messageContext.getAxisService();
                AxisOperation ao = messageContext.getAxisOperation();
                MSG_TRANSLATION_RES.logger().debug("0301.0006", new Object[] {
                                as == null ? EMPTY_STRING : as.getName(),
                                ao == null ? EMPTY_STRING : ao.getName(),
                                e.getMessage() }, e);
                throw AxisFault.makeFault(e);
            }
        }
        // Returns the decoded and possibly re-rooted document, or the idata argument unchanged
        // when jsonString is null.
        return idata;
    }

    /**
     * Return the JSON string found in the SOAP body for error conditions, or the given jsonString
     * @param messageContext
     * @param jsonString
     * @return
     */
    private static String getJSONStringOnError(MessageContext messageContext, String jsonString){
        // Searches the body in priority order and falls back to the given default when none of the
        // candidates has non-blank text.
        SOAPBody body = messageContext.getEnvelope().getBody();
        if(body != null){
            OMElement bodyFirstChild = body.getFirstElement();
            String bodyFirstChildName = null;
            OMElement providerResponseElement = null;
            if(bodyFirstChild != null){
                bodyFirstChildName = bodyFirstChild.getLocalName();
                providerResponseElement = bodyFirstChild.getFirstElement();
            }
            //Extract jsonString from the provider response, the first body child or the body text
            if("Exception".equals(bodyFirstChildName) && providerResponseElement != null && "providerResponse".equals(providerResponseElement.getLocalName()) && !StringUtil.isNullEmptyOrBlankString(providerResponseElement.getText())){
                jsonString = providerResponseElement.getText();
            }else if(bodyFirstChild != null && !StringUtil.isNullEmptyOrBlankString(bodyFirstChild.getText())){
                // Second choice: the first child's text wrapped as a one-field object keyed by its
                // local name. For example, <error>Bad key</error> becomes {"error":"Bad key"};
                // JSONObject.quote escapes both parts.
                jsonString = "{"+ JSONObject.quote(bodyFirstChildName) + ":"+JSONObject.quote(bodyFirstChild.getText())+"}";
            }else if(!StringUtil.isNullEmptyOrBlankString(body.getText())){
                // Last choice: the raw text of the body itself, used as is.
                jsonString = body.getText();
            }
        }
        return jsonString;
    }
    /**
     * Return jsonString or empty string based on response code and other conditions
     * @param messageContext
     * @param jsonString
     * @param statusCode
     * @return
     */
    private static String getJSONStringOnSuccess(MessageContext messageContext, String jsonString, int statusCode){
        // Only 2xx statuses skip the body lookup. Other non-error statuses, such as a mapped 3xx,
        // first try the SOAP body.
        if (statusCode > 199 && statusCode < 300) {
        }else{
            //If jsonString is not empty then return
            String json = getJSONStringOnError(messageContext, null);
            msgTransLogger.trace("0301.0072", "Extracted json: "+json+" for status code: "+statusCode);
            if(!StringUtil.isEmpty(json)){
                return json;
            }
        }
        // The "jsonString" context property replaces the default only when it is a non-blank
        // String.
        Object json = messageContext.getProperty("jsonString");
        msgTransLogger.trace("0301.0072","message context \"jsonString\" property value = "+ json);
        if(json != null && json instanceof String &&
                !StringUtil.isNullEmptyOrBlankString((String)json)){
            jsonString = (String) json;
        }
        return jsonString;
    }

    /**
     * Handle JSON root element in response for arrays as well
     * @param messageContext
     * @param idata
     * @param resourceDetails
     * @param responseMetadata
     * @return
     * @throws Exception
     */
    private static IData handleJSONRootCreation(MessageContext messageContext, IData idata, ResourceDetails resourceDetails, NSField[] responseMetadata) throws Exception {
        // Defaults to 200 here, unlike jsonToDocument's 500, when no Integer status is present;
        // the status selects both the root-exclusion setting and the resource name.
        int responseCode = HttpStatus.SC_OK;
        Object statusCodeObj = messageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        if (statusCodeObj != null && statusCodeObj instanceof Integer) {
            responseCode = (Integer) statusCodeObj;
        }

        // When the root is not excluded for this status, the decoded document is returned as is.
        boolean excludeRootInResponse = resourceDetails.isExcludeRootInResponse(responseCode);
        String resourceName = null;
        if(excludeRootInResponse) {
            resourceName = resolveResponseResourceName(responseCode, resourceDetails);
            try{
                // Dispatches on the runtime type of the $rootArray value; a value matching none of
                // the array cases reaches the final branch.
                Object responseObj = ValuesEmulator.get(idata, ROOT_ARRAY_KEY);

                if (responseObj instanceof IData[]){
                    IData[] iDataArr = (IData[]) responseObj;
                    IDataMap iDataMapForArray = putRootAsResourceName(resourceName, iDataArr);
                    return iDataMapForArray.getIData();
                }else if(responseObj instanceof IData[][]){
                    // A nested array such as [[a,b],[c]] becomes {name:[{name:[a,b]},{name:[c]}]}:
                    // each inner array is wrapped under the resource name, and the wrappers are
                    // then placed under it again.
                    IData[][] iData2Darr = new IData[0][];
                    iData2Darr = (IData[][]) responseObj;
                    IData[] rootIDataArray = new IData[iData2Darr.length];
                    int rootArrayCount = 0;
                    for(IData[] eachIDataIn2DArr : iData2Darr){
                        IDataMap iDataMapForArray = putRootAsResourceName(resourceName, eachIDataIn2DArr);
                        rootIDataArray[rootArrayCount++] = iDataMapForArray.getIData();
                    }
                    IDataMap rootMap = putRootAsResourceName(resourceName, rootIDataArray);
                    return rootMap.getIData();
                }else if (responseObj instanceof Object[] && ((Object[])responseObj).length == 0 ){
                    //Arrays are returned as Object[] array on empty arrays
                    IDataMap iDataMap = new IDataMap();
                    // Any empty array, whatever its element type, becomes an empty IData[] under
                    // the resource name.
                    iDataMap.put(resourceName, new IData[0]);
                    return iDataMap.getIData();
                } else if (responseObj instanceof String[] && ((String[])responseObj).length > 0 ){
                    //Check if the primitive array is not empty
                    msgTransLogger.trace("0301.0072","Inside string array check");
                    IDataMap iDataMap = new IDataMap();
                    iDataMap.put(resourceName, (String[]) responseObj);
                    return iDataMap.getIData();
                }else{
                    IDataMap iDataMap = new IDataMap();
                    // Emptiness is tested by comparing the document with a newly created empty
                    // IData.
                    boolean isIDataEmpty = IDataUtil.equals(idata, IDataFactory.create());
                    // An empty document is wrapped in a one-element IData[] when the response
                    // metadata is an array; otherwise the whole document goes under the resource
                    // name.
                    if(isArrayMetadata(responseMetadata, isIDataEmpty)){
                        iDataMap.put(resourceName, new IData[]{idata});
                    }else{
                        iDataMap.put(resourceName, idata);
                    }
                    return iDataMap.getIData();
                }
            }catch(Exception e){
                throw e;
            }
        }
        return idata;
    }

    /**
     * True only for an empty document whose first response metadata field has dimension 1; later
     * fields are not checked.
     */
    private static boolean isArrayMetadata(NSField[] responseMetadata,
                                           boolean isIDataEmpty) {
        return isIDataEmpty && responseMetadata != null && responseMetadata.length > 0 &&
                responseMetadata[0].getDimensions() == 1;
    }

    /**
     * Wraps the array as the single entry of a new map keyed by resourceName.
     */
    private static IDataMap putRootAsResourceName(String resourceName, IData[] iDataArr){
        IDataMap iDataMapForArray = new IDataMap();
        iDataMapForArray.put(resourceName, iDataArr);
        return iDataMapForArray;
    }

    /**
     * Reads the resource name for the given status Code.
     * @param responseCode
     * @param resourceDetails
     * @return
     */
    private static String resolveResponseResourceName(int responseCode, ResourceDetails resourceDetails){
        // A null result marks the status as an error in jsonToDocument, and becomes the key when
        // roots are re-created.
        return resourceDetails.getResponseResourceName(responseCode);
    }
}
