package com.zallador.cloudstreams.client.common;

/**
 * Enum values used for determining abstract Definition types in interactions
 */
public enum AbstractObjectTypeEnum {
    
    /** 
     * Business object references
     * */
    BUSINESS_OBJECT("businessObject"),
    
    /** 
     * Schema object references
     * */
    SCHEMA_OBJECT ("schemaObject");
	
	private String type;
	
	private AbstractObjectTypeEnum(String type){
		this.type = type;
	}
	
	@Override
	public String toString(){
		return type;
	}
	
	/**
	 * Case-insensitive, so "SCHEMAOBJECT" matches SCHEMA_OBJECT. A null lookup type never matches.
	 */
	public boolean matches(String iLookupType){
		return (iLookupType != null && iLookupType.equalsIgnoreCase(type));
	}
}
