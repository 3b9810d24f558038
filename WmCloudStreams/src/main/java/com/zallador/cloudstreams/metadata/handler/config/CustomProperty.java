package com.zallador.cloudstreams.metadata.handler.config;

import java.util.Objects;

/**
 * A user-specific configuration property that no declared property matches: a key and its value,
 * optional and editable, with no allowed-value list. Two custom properties are equal when key and
 * value are equal.
 */
public class CustomProperty implements ConfigProperty {

	private final String key;
	private final Object value;

	public CustomProperty(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public boolean isRequired() {
		return false;
	}

	public boolean isInternal() {
		return false;
	}

	public boolean isEditable() {
		return true;
	}

	public String[] allowedValues() {
		return new String[0];
	}

	public String getDeclaredFieldType() {
		return value == null ? String.class.getName() : value.getClass().getName();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CustomProperty))
			return false;
		CustomProperty other = (CustomProperty) o;
		return Objects.equals(key, other.key) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}
}
