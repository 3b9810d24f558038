/*
 * Enumerates the resource kinds, each with a readable label that getName returns; the labels
 * differ from the constant names, so getName output cannot be passed to valueOf.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl;

public enum ResourceType {

	PROVIDER("provider"),
	CONNECTOR("connector"),
	CONNECTION("connection"),
	CONNECTION_RESOURCE("Connection Resource"),
	CONNECTION_OPERATION("Connection Operation"),
	SERVICE("service"),
	REST_RESOURCE("REST resource"),
	SOAP_OPERATION("SOAP operation");

	private String name;

	private ResourceType(String name) {
		this.name = name;
	}

	public String getName (){
		return this.name;
	}
	
}
