/*
 * Holds a SOAP message as one optional body block plus ordered lists of header and fault blocks,
 * each pairing an NSRecord with its IData, and for responses the parsed envelope. The handler
 * fills these blocks from an interaction signature, then reads or replaces them when it builds or
 * parses an envelope. The path lookups find the block whose record declares a field path.
 */
package com.zallador.cloudstreams.connection.handlers;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;

import java.util.ArrayList;

import org.apache.axiom.soap.SOAPEnvelope;

public class CloudstreamSOAPMessage extends CloudStreamsMessage{
	private SOAPEnvelope envelope=null;
	
	private ArrayList<CloudstreamSoapBlock> headers= new ArrayList<CloudstreamSoapBlock>();
	private CloudstreamSoapBlock body=null;
	private ArrayList<CloudstreamSoapBlock> faults= new ArrayList<CloudstreamSoapBlock>();
	
	// the SOAP version of this message
	private String soapVersion;

	public String getSoapVersion() {
		return soapVersion;
	}

	
	public SOAPEnvelope getEnvelope() {
		return envelope;
	}

	
	CloudstreamSOAPMessage()
	{
		
	}
	
	/**
	 * Used for responses; the block lists start empty and are filled later from the output
	 * signature.
	 */
	CloudstreamSOAPMessage(SOAPEnvelope envelope)
	{
		this.envelope=envelope;
	}
	
	
	public void addHeaderInfo(NSRecord headerRecord, IData headerData)
	{
		CloudstreamSoapBlock block = new CloudstreamSoapBlock(headerRecord, headerData);
		headers.add(block);
	}
	
	/**
	 * Replaces any earlier body, so if a signature lists several body records only the last one is
	 * kept.
	 */
	public void setBodyInfo(NSRecord bodyRecord, IData bodyData)
	{
		CloudstreamSoapBlock block = new CloudstreamSoapBlock(bodyRecord, bodyData);
		body = block;
	}
	
	/**
	 * Returns a new array in insertion order whose elements are the stored blocks themselves, so
	 * calling setData on one, as fillResponseData does, changes this message.
	 */
	public CloudstreamSoapBlock[] getHeaderInfo()
	{
		CloudstreamSoapBlock[] allHeaders = new CloudstreamSoapBlock[headers.size()];
		allHeaders = headers.toArray(allHeaders);
		return allHeaders;
	}
	
	
	/**
	 * Returns null when no body block has been set, for example when the signature has no body
	 * records.
	 */
	public NSRecord getBodyMetadata()
	{
		if(body!=null)
		{
			return body.getMetadata();		
		}
		else
		{
			return null;
		}
	}
	
	public IData getBodyData()
	{
		if(body!=null)
		{
			return body.getData();		
		}
		else
		{
			return null;
		}
	}

	
	public void addFaultInfo(NSRecord faultRecord, IData faultData)
	{
		CloudstreamSoapBlock block = new CloudstreamSoapBlock(faultRecord, faultData);
		faults.add(block);
	}
	
	public CloudstreamSoapBlock[] getFaultInfo()
	{
		CloudstreamSoapBlock[] allFaults = new CloudstreamSoapBlock[faults.size()];
		allFaults = faults.toArray(allFaults);
		return allFaults;
	}



	/**
	 * Returns the whole body or header IData whose record declares the path, not the value at that
	 * path, or null if no block declares it.
	 */
	@Override
	public IData getMessagePart(String xpath) {
		NSRecord bodyMetadata = getBodyMetadata();
		IData bodyData = getBodyData();
		CloudstreamSoapBlock[] allHeaders=getHeaderInfo();
		
		IData containerIData=null;

		NSField field=NSRecordWmPathProcessor.get(bodyMetadata, xpath);
		if(field!=null)
		{
			containerIData=bodyData;
			return containerIData;
		}
		
		// Headers are checked in insertion order and the first match wins.
		for (int i = 0; i < allHeaders.length; i++) {
			NSField fieldInHeader=NSRecordWmPathProcessor.get(allHeaders[i].getMetadata(), xpath);
			if(fieldInHeader!=null)
			{
				containerIData=allHeaders[i].getData();
				break;
			}
		}
		return containerIData;
	}


	@Override
	public NSRecord getMessagePartMetadata(String xpath) {
		NSRecord bodyMetadata = getBodyMetadata();
		CloudstreamSoapBlock[] allHeaders=getHeaderInfo();
		NSRecord containerMetaData=null;
		
		// The body is searched first, as in getMessagePart, so a path declared in both resolves to the
		// body record.
		NSField field=NSRecordWmPathProcessor.get(bodyMetadata, xpath);
		if(field!=null)
		{		
			containerMetaData=bodyMetadata;
			return containerMetaData;
		}
		
		for (int i = 0; i < allHeaders.length; i++) {
			NSField fieldInHeader=NSRecordWmPathProcessor.get(allHeaders[i].getMetadata(), xpath);
			if(fieldInHeader!=null)
			{
				containerMetaData=allHeaders[i].getMetadata();
				break;
			}
		}
		
		return containerMetaData;

	}


	/**
	 * Assumes a body block has been set.
	 */
	@Override
	public IData getMessagePart() {
		return body.getData();
	}


	public void setSOAPVersion(String soapVersion) {
		this.soapVersion=soapVersion;		
	}

	
	
}
