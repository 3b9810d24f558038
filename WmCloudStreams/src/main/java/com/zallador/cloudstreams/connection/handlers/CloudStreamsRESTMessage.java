package com.zallador.cloudstreams.connection.handlers;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds the payload stream, the working IData and the documents used to convert the request and
 * the response.
 */
public class CloudStreamsRESTMessage extends CloudStreamsMessage {

	//Used to store the payload sent from the input
	InputStream inputStream = null;
	
	//Temporary IData populated from the XML which was read from the Outbound Request
	//and once ISvalue mapping done for Outbound->Provider is done, the input stream needs to be marshalled from this object. 
	//The same mechanism is used in the response
	IData messageIData = null;
	
	//Used to store The IS Document that needs to be used for converting the inbound to IData and vice versa.
	String requestISDocumentReference = null;
	
	//Used to store the IS Document that needs to be used for converting the response to IData and vice versa based on the Response Code. 
	HashMap<Set<Integer>, String> responseCodeSetMap = new HashMap<Set<Integer>, String>();
	
	/**
	 * getResponseCode parses this value, so it must hold a decimal integer first. A null value
	 * throws NumberFormatException.
	 */
	String responseCode = null;
	
	String responseCodeReason = null;
	
	
	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public IData getMessagePart() {
		return getMessagePart(null);
	}

	/**
	 * xpath is ignored, and the whole message IData is returned.
	 */
	@Override
	public IData getMessagePart(String xpath) {
		return messageIData;
	}
	
	public void setMessageIData (IData messageIData) {
		this.messageIData = messageIData;
	}

	public String getRequestISDocumentReference() {
		return requestISDocumentReference;
	}

	public void setRequestISDocumentReference(String referenceToISDocument) {
		this.requestISDocumentReference = referenceToISDocument;
		
	}
	
	public Integer getResponseCode() {
		return Integer.valueOf(responseCode);
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseCodeReason() {
		return responseCodeReason;
	}

	public void setResponseCodeReason(String responseCodeReason) {
		this.responseCodeReason = responseCodeReason;
	}

	/**
	 * Scans the code sets linearly and returns null when no set contains the code. With
	 * overlapping sets, the result depends on HashMap iteration order.
	 */
	public String getResponseDocumentFromMap(Integer responseCode){	
		for(Iterator<Set<Integer>> iterator=responseCodeSetMap.keySet().iterator(); iterator.hasNext();){
			Set<Integer> set = iterator.next();
			if(set.contains(responseCode)){
				return responseCodeSetMap.get(set);
			}
		}
		return null;
	}

	/**
	 * Keys are the sets themselves, so an equal set replaces the document stored earlier.
	 */
	public void setResponseCodeSetToMap(Set<Integer> responseCodeSet, String responseDocument){
		responseCodeSetMap.put(responseCodeSet, responseDocument);
	
	}

	@Override
	public NSRecord getMessagePartMetadata(String xpath) {

			// Metadata always comes from the request document reference, whatever xpath is passed.
			NSName blockNSName = NSName.create (getRequestISDocumentReference());
			NSRecord refDocNSRecord = (NSRecord)Namespace.current().getNode(blockNSName);
			return refDocNSRecord;

	}

}
