/* Stand-in for the host integration server's API: one variable value before and after substitution. */
package com.zallador.is.dynamicvariables;

public class DynamicVariable {
	private final String rawValue;
	private final Object value;

	public DynamicVariable(String rawValue, Object value) {
		this.rawValue = rawValue;
		this.value = value;
	}

	public String getRawValue() { return rawValue; }

	/** The value with its variable references substituted. */
	public Object getValue() { return value; }

	public String toString() { return String.valueOf(value); }
}
