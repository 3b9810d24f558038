package com.zallador.cloudstreams.metadata.handler.config;

/**
 * Value object to hold information about configuration properties.
 * 
 */
public interface ConfigProperty {
	/**
	 * The key is the registered property name, which can differ from the Java field name.
	 */
	public String getKey();

	public Object getValue();

	public boolean isRequired();

	public boolean isInternal();

	public boolean isEditable();

	public String[] allowedValues();

	public String getDeclaredFieldType();
}
