/*
 * Holds a configuration property that is defined at run time rather than declared ahead of time.
 * It is filled through its constructors and setters and read through the IContextProperty getters.
 * Two getters do more than return a field: the key falls back to a placeholder, and an empty group
 * alias is reported.
 */
package com.zallador.cloudstreams.conn.api;

import com.zallador.cloudstreams.client.common.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

/** 
 * CustomField
 * An implementation of an IContextProperty used for custom properties
 */  

public class CustomField implements IContextProperty {	
	
	protected String name = null;
	protected String description = null;
	protected String schemaType = null;
	protected String key = null;
	protected String groupAlias = null;
	protected String value = null;
	protected boolean encrypted = false;
	protected boolean required = false;
				
    public CustomField() {
	}
    
    /**
     * The name is set to the key, so a field built this way shows its key as its name until
     * setName is called.
     */
    public CustomField(String key, String groupAlias) {
    	this.name = key;
    	this.key = key;    	
    	this.groupAlias = groupAlias;
    }

    public CustomField(String name, String key, String groupAlias) {
	    super();
	    this.name = name;
	    this.key = key;
	    this.groupAlias = groupAlias;
    }
    
    @Override
    public String getSchemaType() {
    	return this.schemaType;
    }
    
    public void setSchemaType(String type) {
    	this.schemaType = type;
    }    

	@Override
	public String getKey() {
		// A null key is never returned; ConfigField.KEY_UNKNOWN stands in for it, while
		// setKey(null) still stores null.
		return (key == null)? ConfigField.KEY_UNKNOWN : key;
    }
	
    public void setKey(String key) {
    	this.key = key;
    }

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public String getGroupAlias() {
		// Both null and empty aliases go to the logger with message code 0300.0023 and the field's
		// raw key. If that call returns, the empty alias is returned as it is.
		if (StringUtil.isEmpty(groupAlias)) {
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0023", new Object[] { key });
		}
		return this.groupAlias;
	}
	
	public void setGroupAlias(String groupAlias) {
		this.groupAlias = groupAlias;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String desc) {
		this.description = desc;
	}
	
	@Override
	public boolean isEncrypted() {
		return encrypted;
	}
	
	public void setEncrypted(boolean flag) {
		encrypted = flag;
	}
	
	@Override
	public boolean isRequired() {
		return required;
	}
	
	public void setRequired(boolean flag) {
		required = flag;
	}
	
	@Override
	public Set<String> getAllowedValues() {
		//TODO since this is custom returning empty, if this present as a field, need to identify what this would be for the field
		return new HashSet<String> ();
	}
}
