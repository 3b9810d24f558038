/*
 * Holds a part's name, content type and InternalType for subclasses and converts them to and from
 * IData and an NSRecord. getIData writes the three values under contentType, name and type.
 * setIData reads them back by the same keys and turns type into the enum with valueOf, so the
 * round trip needs toString to give the constant's name. getAsNSRecord describes the same three
 * fields, with the current values as defaults.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.coder.IDataCodable;

/**
 * Abstract class of request and response content part
 */
public abstract class Part implements IDataCodable {
	private String name;
	private String contentType;
	private InternalType internalType;
	
	/**
	 * Create new abstract part
	 * @param key - part name
	 * @param type - content type
	 */
	public Part(String key, String type, InternalType internalType) {
		this.name = key;
		this.contentType = type;
		this.internalType= internalType;
	}
	
	/**
	 * Get part name
	 * @return part name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Set part name
	 * @param key - part name
	 */
	public void setName(String key) {
		this.name = key;
	}

	/**
	 * Get part content type
	 */
	public String getContentType() {
		return this.contentType;
	}
	
	/**
	 * Set part content type
	 * @param type - content type
	 */
	public void setContentType(String type) {
		this.contentType = type;
	}
	
	/**
	 * @return the internalType
	 */
	public InternalType getInternalType() {
		return this.internalType;
	}

	/**
	 * @param internalType the internalType to set
	 */
	public void setInternalType(InternalType internalType) {
		this.internalType = internalType;
	}

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(" Part Content Type: " + this.contentType + ", Part Name: " + this.name + ", Internal type: " + this.internalType.toString());
		return sb.toString();
	}
	
	
	public IData getIData(){
		// Values are inserted in the order contentType, name, type, and the cursor is destroyed
		// before the IData is returned.
		IData textPartIData = IDataFactory.create();
		IDataCursor cursor = textPartIData.getCursor();
		cursor.insertAfter("contentType", this.getContentType());
		cursor.insertAfter("name", this.getName());
		cursor.insertAfter("type", this.internalType.toString());
		cursor.destroy();
		return textPartIData;
	}

	public void setIData(IData partIData){
		// A null IData leaves the part unchanged.
		if(partIData!= null){
			
			String key = ValuesEmulator.getString(partIData, "name");
			this.setName(key);
			String type = ValuesEmulator.getString(partIData, "contentType");
			this.setContentType(type);
			String internalType = ValuesEmulator.getString(partIData, "type");
			// valueOf throws IllegalArgumentException for text that names no constant and
			// NullPointerException when type is missing.
			InternalType internalTypeAsEnum = InternalType.valueOf(internalType);
			this.setInternalType(internalTypeAsEnum);
		}		
	}
	
	public NSRecord getAsNSRecord() {
		NSRecord record = new NSRecord(null);
		NSField keyField = new NSField(null, "name");
		keyField.setDefaultValue(this.name);
		record.addField(keyField);
		NSField contentTypeFiled = new NSField(null, "contentType");
		// The content type field gets a default and is fixed only when a content type is set;
		// otherwise it stays open.
		if(!StringUtil.isEmpty(this.contentType)){
			contentTypeFiled.setDefaultValue(this.contentType);
			contentTypeFiled.setFixedField(true);
		}
		
		record.addField(contentTypeFiled);
		NSField internalTypeField = new NSField(null, "type");
		// The type field is always fixed to the constant's name, whereas getIData writes toString.
		internalTypeField.setDefaultValue(this.internalType.name());
		internalTypeField.setFixedField(true);
		record.addField(internalTypeField);
		return record;
	}

	
}
