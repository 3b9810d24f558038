/*
 * Holds one configurable custom field: its name, display name, values, type names and flags. It is
 * carried as IData through setIData and getIData, or duplicated by the copy constructor or clone.
 * When isEncrypted is true, both IData methods skip propertyValue, so an encrypted value never
 * enters or leaves through IData.
 */
package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

public class CustomField implements ValuesCodable, IDataPortable, IDataCodable, Cloneable{
	private String displayName;
	private String propertyKey;
	private String propertyValue;
	private String defaultValue;
	private String schemaType;
	private String modelType;
	private boolean isEncrypted;
	private boolean isHidden;
	private boolean isRequired;
	String[] allowedValues;
	private boolean isDynamic;
	
	
	/**
	 * Copies field by field. The allowedValues array reference is shared with the source, because
	 * getAllowedValues returns the field itself.
	 */
	public CustomField(CustomField customField){
		this.displayName = customField.getDisplayName();
		this.propertyKey = customField.getName();
		this.defaultValue = customField.getDefaultValue();
		this.isEncrypted = customField.isEncrypted;
		if(!isEncrypted) {
		}
		// propertyValue is copied whatever isEncrypted holds, whereas setIData and getIData skip
		// it for encrypted fields.
		this.propertyValue = customField.getValue();
		this.schemaType = customField.getSchemaType();
		this.isRequired = customField.isRequired();
		this.isHidden = customField.isHidden();
		this.modelType = customField.getModelType();
		this.allowedValues = customField.getAllowedValues();
		this.isDynamic = customField.isDynamic;
	}
	
	public CustomField(){
		
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getName() {
		return propertyKey;
	}

	public void setName(String name) {
		this.propertyKey = name;
	}

	public String getValue() {
		return propertyValue;
	}

	public void setValue(String value) {
		this.propertyValue = value;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public String getSchemaType() {
		return schemaType;
	}

	public void setSchemaType(String schemaType) {
		this.schemaType = schemaType;
	}
	
	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}
	
	public boolean isEncrypted() {
		return isEncrypted;
	}

	public void setEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}
	
	public boolean isHidden() {
		return isHidden;
	}
	
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}
	
	public boolean isRequired() {
		return isRequired;
	}
	
	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}
	
	public boolean isDynamic() {
		return isDynamic;
	}

	public void setDynamic(boolean isDynamic) {
		this.isDynamic = isDynamic;
	}
	
	public String[] getAllowedValues(){
		return allowedValues;
	}
	
	public void setAllowedValues(String[] allowedValues){
		this.allowedValues = allowedValues;
	}
	
	@Override
	public void setIData(IData idata) {
		// Reads each key from idata, and a null idata fails at getCursor. isEncrypted is read
		// before propertyValue because it decides whether propertyValue is read at all. When
		// isEncrypted is true, propertyValue is not assigned and keeps whatever this instance
		// already held.
		IDataCursor cursor = idata.getCursor();
		this.displayName = IDataUtil.getString(cursor, "displayName");
		this.propertyKey = IDataUtil.getString(cursor, "propertyKey");
		this.defaultValue = IDataUtil.getString(cursor, "defaultValue");
		this.isEncrypted = IDataUtil.getBoolean(cursor, "isEncrypted");
		if(!this.isEncrypted)
			this.propertyValue = IDataUtil.getString(cursor, "propertyValue");
		this.schemaType = IDataUtil.getString(cursor, "schemaType");
		this.isRequired = IDataUtil.getBoolean(cursor, "isRequired");
		this.isHidden = IDataUtil.getBoolean(cursor, "isHidden");
		this.modelType = IDataUtil.getString(cursor, "modelType");
		this.allowedValues = IDataUtil.getStringArray(cursor, "allowedValues");
		this.isDynamic = IDataUtil.getBoolean(cursor, "isDynamic");
		cursor.destroy();
	}

	@Override
	public IData getIData() {
		// Builds a new IData on each call. isEncrypted and isDynamic are written as the strings
		// "true"/"false", while isHidden and isRequired are put as boolean values. Example: with
		// isEncrypted true and value "x", no propertyValue key is written, so setIData on a fresh
		// CustomField leaves its value null.
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		IDataUtil.put(cursor, "displayName", displayName);
		IDataUtil.put(cursor, "propertyKey", propertyKey);
		IDataUtil.put(cursor, "defaultValue", defaultValue);
		IDataUtil.put(cursor, "isEncrypted", String.valueOf(isEncrypted));
		if(!this.isEncrypted)
			IDataUtil.put(cursor, "propertyValue", propertyValue);
		IDataUtil.put(cursor, "schemaType", getSchemaType());
		IDataUtil.put(cursor, "isHidden", isHidden());
		IDataUtil.put(cursor, "isRequired", isRequired);
		IDataUtil.put(cursor, "modelType", modelType);
		// allowedValues is written only when it has entries, so an empty array comes back as
		// absent after a round trip through setIData.
		if(allowedValues != null && allowedValues.length > 0)
			IDataUtil.put(cursor, "allowedValues", allowedValues);
		IDataUtil.put(cursor, "isDynamic", String.valueOf(isDynamic));
		cursor.destroy();
		return data;
	}

	@Override
	public IData getAsData() {
		return null;
	}

	@Override
	public void setFromData(IData data) {
	}

	@Override
	public void setValues(Values values) {
	}

	@Override
	public Values getValues() {
		return null;
	}

	@Override
	public Object clone(){
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
