/*
 * Maps single-letter service codes to labels, e.g. b to "Blob". The constant name is the code.
 */
package com.zallador.cloudstreams.conn.impl.azure;

public enum SignedServiceTypes 
{
	b("Blob"),
	q("Queue"),
	t("Table"),
	f("File");
	
	String displayName;
	
	private SignedServiceTypes(String name) {
		this.displayName = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * The label lives on a shared constant, so setting it affects all callers.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	
}
