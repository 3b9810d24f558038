/*
 * Gives the connection factory one checked-failure type built on LocalizedException, so callers
 * can catch a single class for all factory errors. Each constructor passes its arguments unchanged
 * to the matching superclass constructor and adds no state of its own. That covers a message
 * template or message code, optional substitution values, an optional cause, and either a primary
 * key to substitute or a resource bundle name with the class loader used to find it.
 */
package com.zallador.cloudstreams.conn.api;

import com.webmethods.sc.LocalizedException;

/**
 * ConnectionFactoryException
 * 
 * defines base class used for exceptions
 */
public class ConnectionFactoryException extends LocalizedException {	
	  
	public ConnectionFactoryException() {
		super();
	}
	
	public ConnectionFactoryException(String messageTemplate, Object primaryKeyToSubstitute, String resourceBundleName, ClassLoader loader) {
		super(messageTemplate, primaryKeyToSubstitute, resourceBundleName, loader);
	}
	
	public ConnectionFactoryException(String messageTemplate, Object primaryKeyToSubstitute, Throwable cause) {
		super(messageTemplate, primaryKeyToSubstitute, cause);
	}
	
	public ConnectionFactoryException(String messageTemplate, Object primaryKeyToSubstitute) {
		super(messageTemplate, primaryKeyToSubstitute);
	}
	
	/**
	 * The substitution array goes with a message code, unlike the template constructors above,
	 * which take only a primary key.
	 */
	public ConnectionFactoryException(String theBaseMsgCode, Object[] theSubstitutions, Object primaryKeyToSubstitute) {
		super(theBaseMsgCode, theSubstitutions, primaryKeyToSubstitute);
	}
	
	public ConnectionFactoryException(String theBaseMsgCode, Object[] theSubstitutions, String resourceBundleName, ClassLoader loader) {
		super(theBaseMsgCode, theSubstitutions, resourceBundleName, loader);
	}
	
	public ConnectionFactoryException(	String theBaseMsgCode, Object[] theSubstitutions,
										Throwable cause, Object primaryKeyToSubstitute) {
		super(theBaseMsgCode, theSubstitutions, cause, primaryKeyToSubstitute);
	}
	
	public ConnectionFactoryException(	String theBaseMsgCode, Object[] theSubstitutions,
										Throwable cause, String resourceBundleName, ClassLoader loader) {
		super(theBaseMsgCode, theSubstitutions, cause, resourceBundleName, loader);
	}
	
	public ConnectionFactoryException(String baseMessageCode, String resourceBundleName, ClassLoader loader) {
		super(baseMessageCode, resourceBundleName, loader);
	}

	public ConnectionFactoryException(String baseMessageCode, Throwable cause, Object primaryKeyToSubstitute) {
		super(baseMessageCode, cause, primaryKeyToSubstitute);
	}
	
	public ConnectionFactoryException(String baseMessageCode, Throwable cause) {
		super(baseMessageCode, cause);
	}
	
}
