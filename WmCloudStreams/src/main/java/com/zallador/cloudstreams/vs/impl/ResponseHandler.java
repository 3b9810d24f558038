/*
 * Turns an outbound Axis2 response message context into results a caller reads back: an IData
 * response, a response stream, SOAP header blocks, transport headers, and an HTTP status code and
 * message. processResponse reads the status code that processStatusItems stores, so the code is 0
 * unless status items were processed first. processResponse applies any OUT mapping and copies the
 * transport headers. It then does one of three things: rejects an unmapped native REST response,
 * builds fault output, or hands the context to a data handler, which writes results back through
 * the package-private setters. A failure is recorded once and rethrown as an AxisFault, and
 * getResponse and getResponseStream then rethrow it instead of returning data.
 */
package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.axis2.idata.IDataConstants;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.ContextType;
import com.zallador.cloudstreams.vs.api.HttpMethods;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.MessageMapContext;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.wm.app.b2b.server.soap.Axis2SOAPServices;
import com.wm.app.b2b.server.wss.HTTPResponseCodeCallback;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.http.HttpStatus;

public class ResponseHandler implements IDataConstants, ICloudStreamsLogger {

	IDataDetails idataDetails = null;
    MessageTypeDataHandler dataHandler = null;
    /**
     * Converts error responses into IData. It is the same object as dataHandler when the response
     * builder type is already the IData content type, so only one handler exists in that case.
     */
    MessageTypeDataHandler errHandler = null;
    IData transportHeaders = null;
    IData response = null;
    int statusCode = 0;
    String statusMessage = null;
    InputStream responseStream = null;
    IData soapHeaderBlocks = null;
    MessageMapExecutor mapExecutor = null;
    /**
     * Holds the first failure seen. Once it is set, setProcessingFault does not overwrite it, and
     * the response getters throw it.
     */
    Exception failureReason = null;
    /**
     * True when the provider reported a native error or the status code is in 200..299. Computed
     * in processResponse.
     */
    boolean nativeResponse = false;

    public ResponseHandler(MessageMapExecutor mapExecutor, ResourceDetails resourceDetails, IDataDetails idataDetails) throws AxisFault {
        this.mapExecutor = mapExecutor;
        this.idataDetails = idataDetails;
        // Created here so storeHeadersInIData always has a target to insert into, even when no
        // headers arrive.
        this.transportHeaders = IDataFactory.create();
        this.dataHandler = MessageTypeDataHandler.createHandler(resourceDetails.getResponseBuilderType(), resourceDetails, idataDetails);
        if (IDataConstants.IDATA_OBJECT_CONTENT_TYPE.equals(resourceDetails.getResponseBuilderType())) {
            this.errHandler = this.dataHandler;
        } else {
            this.errHandler = MessageTypeDataHandler.createHandler(IDataConstants.IDATA_OBJECT_CONTENT_TYPE, resourceDetails, idataDetails);
        }
    }

    @SuppressWarnings("unchecked")
    void processResponse(MessageContext msgCtx, OutputStream outStream, OMOutputFormat format, boolean isServiceFault) throws AxisFault {
        IDataCursor cursor = null; 
        if (msgCtx == null) {
            throw new IllegalArgumentException("Missing msgCtx!");
        }
        try {
        	// get reference to headers from response message context
            Map<String, String> headersMap = (Map<String, String>) msgCtx.getProperty(MessageContext.TRANSPORT_HEADERS);
            // A missing header map is created and stored back on the context, so the mapping step
            // and later handlers all share the same map.
            if (headersMap == null) {
                headersMap = new HashMap<String, String>();
                msgCtx.setProperty(MessageContext.TRANSPORT_HEADERS, headersMap);
            }
            //
            // Apply response mapping
            //
            SOAPEnvelope envelope = msgCtx.getEnvelope();
            {
	            if (this.mapExecutor != null) {
	                MessageMapContext mapContext = new MessageMapContext();
	                mapContext.setMessage(envelope);
	                mapContext.setHeaders(headersMap);
	                this.mapExecutor.apply(mapContext, ContextType.OUT);
	                // Mapping may replace the message, but only a SOAPEnvelope result replaces the
	                // envelope on the context.
	                if (mapContext.getMessage() instanceof SOAPEnvelope) {
	                    envelope = (SOAPEnvelope) mapContext.getMessage();
	                    msgCtx.setEnvelope(envelope);
	                }
	            }
            }
            // Headers are copied only after mapping, so the IData copy includes any header changes
            // the mapping made.
            this.storeHeadersInIData(headersMap);
            //
            // Perform the response message translation
            //
            if (msgTransLogger.isTraceEnabled()) {
                  msgTransLogger.trace("0301.0029", new Object[]{envelope.toString()});
            }
            Object nativeErr = ContextVariableManager.inst().getContextVariableValue(MediatorContextVariableType.NATIVE_PROVIDER_ERROR.toQName(), msgCtx);
            // Examples: status 204 with no native error gives true; 404 with no native error gives
            // false; 404 with a native error gives true. 199 and 300 both fall outside the range.
            this.nativeResponse = nativeErr != null || (this.getStatusCode() > 199 && this.getStatusCode() < 300);
            //
            // Check response code
            //
            HttpMethods method = HttpMethods.valueOf(this.dataHandler.getResourceDetails().getMethod().getName());
            // Captured before any setStatusCode call, so the log entry and the exception below
            // report the provider's code rather than the 500 set afterwards.
            int statusCode = this.getStatusCode();
            boolean isMapped = this.idataDetails.isResponseCodeRangeMapped(method, statusCode);
            boolean isDoingRest = msgCtx.isDoingREST();
            // A REST call whose native response code has no mapped range is rejected. Example: a
            // GET returning 200 with no range mapped for 200 becomes status 500 and a
            // VirtualServiceRuntimeException. The catch below records that exception, and
            // getResponse rethrows it unchanged.
            if (isDoingRest && !isMapped && isNativeResponse()) {
            	this.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                ClientDetails clientDetails = (ClientDetails) msgCtx.getProperty(Constants.CLS_CLIENT_KEY);
            	// With no client details on the context, an empty connector name goes into the
            	// message.
            	String connector = clientDetails == null ? "" : clientDetails.getName();
            	msgTransLogger.debug("0301.0042", new Object [] {connector, statusCode, method});
            	// The native error's text is attached as the cause, so the provider's detail
            	// travels with the exception.
            	if (nativeErr != null) {
            		throw new VirtualServiceRuntimeException("0301.0042", new Object [] {connector, statusCode, method},
            	    								 	  new Exception(nativeErr.toString()),
            	    								 	  msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
            	}
            	else {
            		throw new VirtualServiceRuntimeException("0301.0042", new Object [] {connector, statusCode, method},
            								 	  msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
            	}
            }
            else if (isServiceFault) {
            	// Checked before extractNativeRestResponse, which can replace the envelope with
            	// one holding only a detail or body element and no SOAPFault.
            	boolean hasSoapFault = this.hasSoapFault(msgCtx);
        		if (isDoingRest) {
            		this.extractNativeRestResponse(msgCtx);
            	}
	        	// A failure already on the context means no output is built. getResponse will
	        	// later throw that failure.
	        	this.failureReason = msgCtx.getFailureReason();
	        	if (this.failureReason == null) {
		            NSRecord[] outputRecords = null;
		        	if (isDoingRest) {
	            		// For REST, the field metadata for this method and status code is wrapped
	            		// in one unnamed top-level record. If no metadata exists, outputRecords
	            		// stays null.
	            		NSField[] responseMetadata = this.idataDetails.getResponseBodyMetadata(method, this.getStatusCode());
	            		if (responseMetadata != null) {
	            			NSRecord topRecord = new NSRecord(null);
	            			for (NSField nsField : responseMetadata) {
	            				topRecord.addField(nsField);
	            			}
	            			outputRecords = new NSRecord [] { topRecord };
	            		}
	            	}
	            	else {
	            		outputRecords = this.idataDetails.getFaultResponseDetailMetadata();
	            	}
	            	// A status code in a mapped range is processed by the normal data handler,
	            	// just like a success response.
	            	if (isMapped) {
	            		this.dataHandler.processResponse(this, msgCtx);
	            	}
	            	else if (hasSoapFault) {
	            		Axis2SOAPServices isAxisServiceUtil = new Axis2SOAPServices();
	            		String soapVersion = msgCtx.isSOAP11() ? "SOAP 1.1 Protocol" : "SOAP 1.2 Protocol";
	            		int outputRecords_count	= (null == outputRecords ? 0 : outputRecords.length);
	                    this.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
	            	    // Validation runs only when it is enabled and there is at least one output
	            	    // record. For example, null REST metadata gives a count of 0, so there is
	            	    // no validation.
	            	    boolean	validate_fault = this.idataDetails.isValidate() && outputRecords_count > 0;	
	            		// The fault block extracted from the envelope becomes the IData response,
	            		// with the status forced to 500 just above.
	            		this.response = isAxisServiceUtil.getFaultBlock( msgCtx.getEnvelope(), "document", "literal", soapVersion, outputRecords, true, validate_fault );
	            	}
	            	else {
	            		// Any remaining fault response, with neither a mapped code nor a
	            		// SOAPFault, is converted by the IData error handler.
	            		this.errHandler.processResponse(this, msgCtx);
	            	}
	            }
            }
            else {
            	this.dataHandler.processResponse(this, msgCtx);
            }
        } catch (Exception e) {
            setProcessingFault(msgCtx, e);
        } finally {
            if(cursor!=null)
                cursor.destroy();
        }
    }

    /**
     * Records the failure on both the context and this handler only the first time, and only when
     * a context exists. It always ends by throwing: an AxisFault is rethrown as is, and anything
     * else is wrapped with AxisFault.makeFault.
     */
    void setProcessingFault(MessageContext msgCtx, Exception e) throws AxisFault {
        if (this.failureReason == null && msgCtx != null) {
            msgCtx.setFailureReason(e);
            msgTransLogger.debug("0301.0030", new Object[] { e.getMessage() }, e);
            this.failureReason = e;
        }

        if (e instanceof AxisFault) {
            throw (AxisFault) e;
        } else {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Runs only when the native-provider-error context variable is set. It picks one element: the
     * first element of the SOAPFault detail, or failing that a body child. That element is moved
     * into a fresh default envelope of the context's SOAP version. Returns true only when the
     * envelope was replaced.
     */
    private boolean extractNativeRestResponse(MessageContext messageContext) throws AxisFault {
        OMElement omElement = null;
        boolean retFlag = false;
        Object nativeErr = ContextVariableManager.inst().getContextVariableValue(MediatorContextVariableType.NATIVE_PROVIDER_ERROR.toQName(), messageContext);
        if (nativeErr != null) {
            SOAPBody body = messageContext.getEnvelope().getBody();
            SOAPFault fault = body.getFault();
            if(fault!=null) {
                SOAPFaultDetail soapFaultDetail = fault.getDetail();
                if(soapFaultDetail!=null) {
                    omElement = soapFaultDetail.getFirstElement();
                }
            }
            if (omElement == null) {
	            // The second child element is taken when it exists, otherwise the first. Example:
	            // a body with children A and B yields B; a body with only A yields A.
	            Iterator<OMElement> kidsIt = body.getChildElements();
	            if (kidsIt != null && kidsIt.hasNext()) {
	            	omElement = kidsIt.next();
	            	if (kidsIt.hasNext()) {
	            		omElement = kidsIt.next();
	            	}
	            }
            }
            if (omElement != null) {
	            SOAPFactory fact = MessageUtils.getSoapFactory(messageContext.isSOAP11());
	            SOAPEnvelope env = fact.getDefaultEnvelope();
	            env.getBody().addChild(omElement);
	            messageContext.setEnvelope(env);
	            retFlag = true;
            }
        }
        return retFlag;
    }

    /**
     * Walks context, envelope, body and fault, and returns false as soon as any of them is null.
     */
    private boolean hasSoapFault(MessageContext msgCtx) 
    {
    	SOAPFault fault = null;
    	SOAPBody body = null;
    	SOAPEnvelope	env = null;

    	if( null != msgCtx ) {

    		env = msgCtx.getEnvelope();

    		if( null != env ) {	

    			body = env.getBody();

    			if( null != body ) {

    				fault = body.getFault();
    			}	
    		}	
    	}	

    	return( null != fault );	
    }	

	/**
	 * Appends each map entry to the shared transportHeaders IData in the map's iteration order. A
	 * null map adds nothing, and the cursor is destroyed even if an insert fails.
	 */
	private void storeHeadersInIData(Map<String, String> headersMap) {
        if (msgTransLogger.isTraceEnabled()) {
            msgTransLogger.trace("0301.0027", new Object[] { headersMap });
        }
        if (headersMap != null) {
        	IDataCursor csr = null; String val = null;
	        try {
	        	csr = this.transportHeaders.getCursor();
	        	for (String key : headersMap.keySet()) {
	                val = headersMap.get(key);
	        		csr.insertAfter(key, val);
	            }
	        } finally {
	            if (csr != null) {
	                csr.destroy();
	            }
	        }
        }
    }

	public IData getTransportHeaders() {
		return this.transportHeaders;
	}
	
    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    boolean isNativeResponse() {
    	return this.nativeResponse;
    }
    
    /**
     * A recorded VirtualServiceRuntimeException is rethrown unchanged. Any other recorded failure
     * is logged and wrapped under message code 0301.0030 with the original as its cause.
     */
    public IData getResponse() throws VirtualServiceRuntimeException {
    	if (this.failureReason != null) {
    		if (this.failureReason instanceof VirtualServiceRuntimeException) {
    			throw (VirtualServiceRuntimeException)this.failureReason;
    		}
    		msgTransLogger.debug("0301.0030", new Object[] { this.failureReason.getMessage() }, this.failureReason);
        	throw new VirtualServiceRuntimeException("0301.0030",
        			new Object[] { this.failureReason.getMessage() }, this.failureReason, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
    	}
        return this.response;
    }
    
    void setResponse(IData response) {
        this.response = response;
    }
    
    public IData getSoapHeaders() throws VirtualServiceRuntimeException {
    	return this.soapHeaderBlocks;
    }

    void setSoapHeaders(IData headerBlocks) {
    	this.soapHeaderBlocks = headerBlocks;
    }

	/**
	 * Applies the same failure check as getResponse. Because it declares no throws clause,
	 * VirtualServiceRuntimeException must be unchecked.
	 */
	public InputStream getResponseStream() {
    	if (this.failureReason != null) {
    		if (this.failureReason instanceof VirtualServiceRuntimeException) {
    			throw (VirtualServiceRuntimeException)this.failureReason;
    		}
    		msgTransLogger.debug("0301.0030", new Object[] { this.failureReason.getMessage() }, this.failureReason);
        	throw new VirtualServiceRuntimeException("0301.0030",
        			new Object[] { this.failureReason.getMessage() }, this.failureReason, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
    	}
    	return this.responseStream;
	}
    
    void setResponseStream(InputStream responseStream) {
        this.responseStream = responseStream;
    }

    /**
     * An HTTPResponseCodeCallback on the context takes precedence. Without one, the code and
     * message come from the standard Axis2 HTTP status properties.
     */
    public void processStatusItems(MessageContext responseMsgCtx) {
        HTTPResponseCodeCallback.ResponseCode responseCode;
        // Stays 500 when there is no callback and the status property is missing or is not an
        // Integer.
        int code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
        String statusMsg = null;

        responseCode = null;
        Object cbHandler = responseMsgCtx.getProperty("HTTP_RESPONSE_CODE_CALLBACK");
        if (cbHandler instanceof HTTPResponseCodeCallback) {
            HTTPResponseCodeCallback hrcHandler = (HTTPResponseCodeCallback)cbHandler;
            responseCode = hrcHandler.getResponseCode(responseMsgCtx);
        }

        if (responseCode == null) {
            Object rspCode = responseMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
            if (rspCode instanceof Integer) {
                code = (Integer)rspCode;
            }
            statusMsg = (String) responseMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
        }
        else {
            code = responseCode.getResponseCode();
            statusMsg = responseCode.getResponseMessage();
        }
        this.setStatusCode(code);
        this.setStatusMessage(statusMsg);
    }
}
