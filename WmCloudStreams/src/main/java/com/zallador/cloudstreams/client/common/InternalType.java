/*
 * Lists the kinds of content a part can carry, each printing as its own name. matches compares a
 * string ignoring case and is false for null.
 */
package com.zallador.cloudstreams.client.common;

import java.io.Serializable;

public enum InternalType implements Serializable {
	TEXT("TEXT"),
	FILE("FILE"),
	DOCUMENT("DOCUMENT"),
	MIXED("MIXED");
	
	String internalType = null;
	
	InternalType(String internalType){
		this.internalType = internalType;
	}
	
	public String toString(){
		return this.internalType;
	}
	
	public boolean matches(String type){
		return type != null && type.equalsIgnoreCase(this.internalType);
	}
}
