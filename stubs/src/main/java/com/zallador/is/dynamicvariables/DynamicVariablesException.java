/* Stand-in for the host integration server's API: a failure while applying dynamic variables. */
package com.zallador.is.dynamicvariables;

public class DynamicVariablesException extends Exception {
	private static final long serialVersionUID = 1L;
	public DynamicVariablesException(String message) { super(message); }
	public DynamicVariablesException(String message, Throwable cause) { super(message, cause); }
	public DynamicVariablesException(Exception cause) { super(cause); }
}
