/*
 * Lists the two REST signature styles; parseStyle maps null to NO_DOCUMENT_ROOT and any other
 * string by exact constant name.
 */
package com.zallador.cloudstreams.client.common;

public enum RESTSignatureStyleEnum {

	NO_DOCUMENT_ROOT, WITH_DOCUMENT_ROOT;

	public static RESTSignatureStyleEnum parseStyle(String type) {
		if(type == null)
			return NO_DOCUMENT_ROOT;
		return RESTSignatureStyleEnum.valueOf(type); 
	}
}
