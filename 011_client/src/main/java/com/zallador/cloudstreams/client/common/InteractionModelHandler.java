/*
 * Holds a namespace reference (name and type) plus an optional array of reference documents, read
 * from and written back to an IData. setAsIData reads the input and wraps each "references" entry
 * in an InteractionModelHandlerRef. getAsIData writes back the raw reference documents kept from
 * the input, not the wrapper objects.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.lang.flow.IDataWmPathProcessor;

public class InteractionModelHandler {

	public static final String NS_NAME = "nsName";
	public static final String NS_TYPE = "type";
	
	private String nsName = null;
	private String type = null;
	private IData[] refList = null;
	/**
	 * Package-private; it is filled only by setAsIData and returned by getRef.
	 */
	InteractionModelHandlerRef[] handlerRefArray = null;
	
	public InteractionModelHandler() {
		
	}
	
	public String getNSName() {
		return nsName;
	}
	
	public void setNSName(String nsName) {
		this.nsName = nsName;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public InteractionModelHandlerRef[] getRef() {
		return handlerRefArray;
	}
	
	public void setAsIData(IData input) {
		IDataMap map = new IDataMap(input);
		this.nsName = map.getAsString(NS_NAME);
		this.type = map.getAsString(NS_TYPE);
		
		// When no references array is found, handlerRefArray becomes null, as refList does, so
		// getRef() callers must handle null.
		this.refList = (IData[]) IDataWmPathProcessor.getNode(input, "references[]");
		// Cleared before parsing so that a later call on input without references drops the
		// wrappers left by an earlier call.
		this.handlerRefArray = null;
		if(this.refList == null || this.refList.length < 0) {
			return;
		}
		this.handlerRefArray = new InteractionModelHandlerRef[this.refList.length];
		int i = 0;
		for(IData refIData : this.refList) {
			InteractionModelHandlerRef interactionModelHandlerRef = new InteractionModelHandlerRef();
			interactionModelHandlerRef.setAsIData(refIData);
			handlerRefArray[i++] = interactionModelHandlerRef;
		}
	}
	
	public IData getAsIData() {
		IDataMap map = new IDataMap();
		map.put(NS_NAME, this.nsName);
		map.put(NS_TYPE, this.type);
		// The "references" key is written only when setAsIData stored an array; otherwise the
		// output leaves the key out.
		if(this.refList != null && this.refList.length >= 0) {
			map.put("references", this.refList);
		}
		return map.getIData();		
	}
}
