/*
 * Categories of multipart content, each printing as a fixed label through toString.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata;

public enum PartType {
	
	TEXT( "TEXT"),
	FILE( "FILE"),
	DOCUMENT("DOCUMENT"),
	MIXED("MIXED");
	
	PartType(String partType) {
		this.partType = partType;
	}
	String partType = null;
	
	public String toString() {
		return partType;
	}

}
