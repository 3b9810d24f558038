/*
 * Records the outcome of discovering one connector: its id, a message, a success flag and whether
 * it was new, updated or failed. Whichever message setter ran last decides the flag, and toIData
 * serializes all four fields as strings.
 */
package com.zallador.cloudstreams.plm.provider;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Stores discovery related information for a connector
 * 
 */
public class DiscoveryInfo {
	
	public enum Type { ERROR, NEW, UPDATE };
	
	private String connectorId;
	
	private boolean success;
	
	private String message = "";
	
	/**
	 * Starts as ERROR, so isSuccess stays false until an update type is set.
	 */
	private Type updateType = Type.ERROR;

	public DiscoveryInfo(final String connectorId) {
		this.connectorId = connectorId;
	}
	
	public String getConnectorID() {
		return connectorId;
	}
	
	public boolean isSuccess() {
		// Requires both a non-ERROR type and a last call to setMessage rather than
		// setErrorMessage.
		return ((updateType != Type.ERROR) && success);
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(final String message) {
		this.message = message;
		success = true;
	}
	
	public void setErrorMessage(final String message) {
		this.message = message;
		success = false;
	}
	
	public Type getUpdateType() {
		return updateType;
	}	
	
	public void setUpdateType(final Type updateType) {
		this.updateType = updateType;
	}

	public IData toIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();	
		
		IDataUtil.put(cursor, "id", connectorId);
		// Writes the raw flag rather than isSuccess, so "true" can appear alongside type ERROR.
		IDataUtil.put(cursor, "success", String.valueOf(success));
		IDataUtil.put(cursor, "message", message);
		IDataUtil.put(cursor, "type", updateType.toString());
		
		cursor.destroy();
		
		return data;
	}
}
