/* Stand-in for the host integration server's API: a wrong or incomplete dynamic variables configuration. */
package com.zallador.is.dynamicvariables;

public class DynamicVariablesConfigException extends DynamicVariablesException {
	private static final long serialVersionUID = 1L;
	public DynamicVariablesConfigException(String message) { super(message); }
	public DynamicVariablesConfigException(String message, Throwable cause) { super(message, cause); }
}
