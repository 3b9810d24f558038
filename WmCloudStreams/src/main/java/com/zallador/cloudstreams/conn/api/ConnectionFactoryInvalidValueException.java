/*
 * Reports an invalid configuration value and can also carry which field failed and what value it
 * held. Construction takes only the message data. The field key and value start as null and stay
 * null until the code that throws sets them.
 */
package com.zallador.cloudstreams.conn.api;

import java.io.Serializable;

/**
 * ConnectionFactoryInvalidValueException
 * 
 * Defines exception for invalid <ProviderName> field values
 */
public class ConnectionFactoryInvalidValueException extends ConnectionFactoryException {	
	
	private static final long serialVersionUID = 1L;
	private String fieldKey = null;
	/**
	 * Typed as Serializable so that the rejected value can be stored with the exception whatever
	 * its concrete type.
	 */
	private Serializable fieldValue = null;
		
	public ConnectionFactoryInvalidValueException( 														
			String theBaseMsgCode, Object[] theSubstitutions,
			Throwable cause, String resourceBundleName,
			ClassLoader loader) {
		super(theBaseMsgCode, theSubstitutions, cause, resourceBundleName, loader);

	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public Serializable getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(Serializable fieldValue) {
		this.fieldValue = fieldValue;
	}
	
}
