/*
 * Adds a mutable value to a declared configuration property so it can be handed out as a
 * ConfigProperty; its flags and allowed values come from the annotation data.
 */
package com.zallador.cloudstreams.metadata.handler.config;

public class ConfigPropertyImpl extends BaseConfigProperty implements ConfigProperty {
	private Object value;

	public ConfigPropertyImpl(ConfigPropertyType metadata, String propertyName) {
		super(metadata, propertyName);
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object o) {
		value = o;
	}

	public boolean isRequired() {
		return getPropertyMetadata().isRequired();
	}

	public boolean isInternal() {
		return getPropertyMetadata().isInternal();
	}

	public boolean isEditable() {
		// Editability is the annotation's configurable flag.
		return getPropertyMetadata().isConfigurable();
	}

	public String[] allowedValues() {
		return getPropertyMetadata().allowedValues();
	}
}
