/*
 * Turns the request IData held in the IData details into a SOAP envelope, and turns a received
 * message back into IData for the response handler. onRequest merges the SOAP headers and body (or
 * only the body for REST) with their metadata, optionally validates them, then runs the
 * CloudStreams builder, passing the data through message context properties. onResponse sets
 * formatter metadata for the HTTP method and status code and runs the formatter. It then reads the
 * resulting IData back from the same context property and splits it into body and SOAP headers.
 */
package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.axis2.CloudStreamsFormatterBuilderProvider;
import com.zallador.cloudstreams.axis2.idata.IDataConstants;
import com.zallador.cloudstreams.client.common.RESTSignatureStyleEnum;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.HttpMethods;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.zallador.pg.config.ClientDetails;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.TransportUtils;

public class DefaultMessageDataHandler extends MessageDataHandler implements ICloudStreamsLogger, IDataConstants {
	
	DefaultMessageDataHandler(ResourceDetails resourceDetails, IDataDetails idataDetails)  {  
		super(resourceDetails, idataDetails); 
	} 
	
	@Override
	public SOAPEnvelope onRequest(RequestHandler requestHandler, MessageContext msgCtx) throws AxisFault {

		IData requestEnv=null;
		NSRecord requestMetadata=null;
		OMElement omElement = null;
		// For REST only the body is merged, and header metadata is passed to the merge as null.
		if (msgCtx.isDoingREST()) {
			RESTSignatureStyleEnum restSignatureStyle =  resourceDetails.getRestSignatureStyle();
			boolean isExcludeRoot = resourceDetails.isExcludeRootInRequest();
			IData requestBody;
			// Only this combination strips the document root; the stripped body and metadata are
			// written back into idataDetails, so later readers of the details see the rootless
			// form.
			if (RESTSignatureStyleEnum.WITH_DOCUMENT_ROOT == restSignatureStyle && isExcludeRoot) {
				requestBody = handleRequestWithDocumentRoot();
				idataDetails.setRequestBody(requestBody);

				NSField[] requestBodyMetadata = handleRequestMetadataWithDocumentRoot();
				idataDetails.setRequestBodyMetadata(requestBodyMetadata);
			} else {
				msgTransLogger.debug("0301.0072", "With signature style as " + restSignatureStyle + " and excludeRoot as " + isExcludeRoot + " no need to remove root");
				requestBody = idataDetails.getRequestBody();
			}

			requestEnv = MessageUtils.mergeRestRequest(requestBody);
			requestMetadata = MessageUtils.mergeMessageNSRecords(msgCtx.isSOAP11(), null, idataDetails.getRequestBodyMetadata());
		} else {
			requestEnv = MessageUtils.mergeSoapRequest(idataDetails.getRequestSoapHeaders(), idataDetails.getRequestBody());
			requestMetadata = MessageUtils.mergeMessageNSRecords(msgCtx.isSOAP11(), idataDetails.getRequestSoapHeadersMetadata(), idataDetails.getRequestBodyMetadata());
		}

		//add the DocType's top record to the service metadata
		NSRecord topRecord = new NSRecord(null);
		// The merged message record becomes the single field of an unnamed top record, which is
		// what validation and the builder metadata receive.
		topRecord.addField(requestMetadata);

		//validate the request against its doc type
		if (idataDetails.isValidate()) {
			MessageUtils.validateAgainstDocType(requestEnv, topRecord);
		}	

		initRequestMessageContext(msgCtx);
		// using CloudStreams builder to build the request
		omElement = createRequestFromIData(requestEnv,msgCtx, topRecord);
		
        SOAPEnvelope envelope = TransportUtils.createSOAPEnvelope(omElement);
		return envelope;
	}
	
	/**
	 * Unwraps the root, so a body {order: {id: 1}} becomes {id: 1}. Null or empty input is
	 * returned unchanged, and only the first value of the map is used, so any further top-level
	 * keys are dropped.
	 */
	private IData handleRequestWithDocumentRoot() throws AxisFault {
		msgTransLogger.debug("0301.0072", "With signature style as " + RESTSignatureStyleEnum.WITH_DOCUMENT_ROOT + " and excludeRoot as TRUE need to remove root ");
		//need to remove the document root from request before sending it to build
		IData requestBody = idataDetails.getRequestBody();
		
		if (isIDataNullOrEmpty(requestBody)){
			return requestBody;
		}
		
		IDataMap map = new IDataMap(requestBody);
		Object object = map.values().toArray()[0];

		// A root holding a list, such as order given as an IData[], has no single element to
		// unwrap, so the request is rejected.
		if (isInputContainsIDataArray(object)) {
			msgTransLogger.debug("0301.0072", "XML payload should have a single root (no array)");
			throw new AxisFault("XML payload should have a single root (no array)");
		}
		requestBody = (IData) object;
		msgTransLogger.debug("0301.0072", "After removing root the request body becomes " + requestBody);
		return requestBody;
	}

	private boolean isIDataNullOrEmpty(IData requestBody) {
		if (requestBody == null) {
			return true;
		}
		// Empty means equal to a newly created IData with no keys.
		return IDataUtil.equals(requestBody, IDataFactory.create());
	}

	private boolean isInputContainsIDataArray(Object object) {
		return  object != null && (object instanceof IData[] ||  object instanceof IData[][]);
	}

	// Message building
	private OMElement createRequestFromIData(IData requestEnv, MessageContext msgCtx, NSRecord topRecord) throws AxisFault {

		InputStream in = null;
		// The builder gets a null stream; the IData and its metadata reach it only through these
		// two context properties, under the content type application/octet+idataoref.
		msgCtx.setProperty(IDataConstants.IDATA_OREF, requestEnv);
		msgCtx.setProperty(IDataConstants.IDATA_METADATA, MessageUtils.createBuilderMetadata(idataDetails, requestEnv, topRecord));
		
		Builder idataBuilder = CloudStreamsFormatterBuilderProvider.getBuilder();
		OMElement omDocument = idataBuilder.processDocument(in, "application/octet+idataoref", msgCtx);

		return omDocument;
	}

	@Override
	public void onResponse(ResponseHandler responseHandler, MessageContext msgCtx, OMOutputFormat format) throws AxisFault {
		
		// The resource method's name is mapped onto HttpMethods by name, and valueOf throws
		// IllegalArgumentException if no constant matches.
		HttpMethods method =  HttpMethods.valueOf(resourceDetails.getMethod().getName());
		NSField[] responseMetadata = idataDetails.getResponseBodyMetadata(method, responseHandler.getStatusCode());
		// With no metadata for this method and status code (for example an undeclared 404), the
		// code logs the connector name, or an empty string when no client details are set, and
		// carries on. The merge then gets null body metadata and body validation is skipped.
		if (responseMetadata == null) {
			ClientDetails clientDetails =  (ClientDetails) msgCtx.getProperty(Constants.CLS_CLIENT_KEY);
			String connector= clientDetails==null?"":clientDetails.getName();
			msgTransLogger.debug("0301.0041", new Object[] {connector, responseHandler.getStatusCode(), method});
		}
		
		NSRecord metadata = MessageUtils.mergeMessageNSRecords(msgCtx.isSOAP11(), idataDetails.getResponseSoapHeadersMetadata(), responseMetadata);

		msgCtx.setProperty(IDataConstants.IDATA_METADATA, MessageUtils.createFormatterMetadata(idataDetails, metadata));

		MessageFormatter idataFormatter = CloudStreamsFormatterBuilderProvider.getFormatter();
		OutputStream os = null;
		boolean preserve = false;
		// The formatter gets a null stream and preserve set to false; its result is read back from
		// the IDATA_OREF context property just below.
		idataFormatter.writeTo(msgCtx, format, os, preserve);
		
		IData idata_response = (IData) msgCtx.getProperty(IDataConstants.IDATA_OREF);
    	 		
    	IDataCursor cursor = idata_response.getCursor();
    	IData response = MessageUtils.getSoapBody(cursor);
    	IData soapHeaderBlocks = MessageUtils.getSoapHeader(cursor);
    	if (idataDetails.isValidate()) {
    		NSRecord topRecord = null;
    		NSRecord docType = idataDetails.getResponseSoapHeadersMetadata();
    		// Header blocks are checked only when both the header data and its doc type are
    		// present.
    		if (soapHeaderBlocks != null && docType != null) {
    			topRecord = new NSRecord(null);
    			topRecord.addField(docType);
        		MessageUtils.validateAgainstDocType(soapHeaderBlocks, docType);
    		}
    		// Each declared response field goes into a fresh top record, so the body is validated
    		// against the whole response signature.
    		if (response != null && responseMetadata != null) {
    			topRecord = new NSRecord(null);
    			for (NSField nsField : responseMetadata) {
    				topRecord.addField(nsField);
    			}
    			MessageUtils.validateAgainstDocType(response, topRecord);
    		}
    	}
    	// Body and headers are handed to the response handler whether or not validation ran, and
    	// either may be null.
    	responseHandler.setResponse(response);
    	responseHandler.setSoapHeaders(soapHeaderBlocks);
	
		
	}

}
