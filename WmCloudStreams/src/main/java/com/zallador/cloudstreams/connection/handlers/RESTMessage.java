package com.zallador.cloudstreams.connection.handlers;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * Carries the body stream, the parsed pipeline, the request document reference and the response
 * documents keyed by sets of response codes.
 */
class RESTMessage extends CloudStreamsMessage {


	private InputStream inputStream	= null;
	private IData messageIData = null;
	private String requestISDocumentReference = null;
	private HashMap<Set<Integer>, String> responseCodeSetMap = new HashMap<Set<Integer>, String>();
	private String responseCode =null;
	private String responseCodeReason =null;
	public RESTMessage() {
		messageIData =IDataFactory.create();
	}	
			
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
	
	@Override
	public IData getMessagePart(String xpath) {
		return messageIData;
	}	
	public void setMessageIData(IData messageIData) {
		this.messageIData = messageIData;
	}
	
	public String getRequestISDocumentReference()
	{
		return requestISDocumentReference;
	}

	public void setRequestISDocumentReference(String referenceToISDocument)
	{
		this.requestISDocumentReference = referenceToISDocument;
	}
	
	public Integer getResponseCode() {
		// Throws NumberFormatException when no code was set or when it is not numeric.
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
	* Looks up the IS document that has to be used to parsed the response and held in a map entry 
	* @param responseCode Response code for which correct IS document has to be fetched
	* @return IS document
	*/
	public String getResponseDocumentFromMap(Integer responseCode)
	{
		// The first set containing the code wins. With overlapping sets, the choice follows
		// HashMap iteration order.
		Set<Set<Integer>> keySet = responseCodeSetMap.keySet();
		for(Set<Integer> set : keySet)
		{
			if(set.contains(responseCode))
			{
				return responseCodeSetMap.get(set);
			}
		}
		return null;
	}
	
	/**
	* Maps a set of response codes to the IS document used to parse the response
	* @param responseCodeSet Set of responsecodes
	* @param responseDocument IS document that would parse the stream for certain matching response codes
	*/
	public void setResponseCodeSetToMap(Set<Integer> responseCodeSet, String responseDocument)
	{
		// The set itself is the key, so an equal set replaces the earlier document.
		responseCodeSetMap.put(responseCodeSet, responseDocument);
	}

	@Override
	public NSRecord getMessagePartMetadata(String xpath) {
		// Ignores xpath and resolves the request document reference in the current namespace. The
		// node must be an NSRecord.
		NSName blockNSName = NSName.create(getRequestISDocumentReference());
		NSRecord refDocNSRecord = (NSRecord)Namespace.current().getNode(blockNSName);
		return refDocNSRecord;
	}

}
