/*
 * Maps single-letter SAS permission codes to readable labels. The constant's name is the code, and
 * displayName holds the label.
 */
package com.zallador.cloudstreams.conn.impl.azure;

public enum SignedResourceTypePermissions 
{
	r("Read"),
	a("Add"),
	c("Create"),
	w("Write"),
	d("Delete"),
	x("Delete version"),
	y("Permanent delete"),
	l("List"),
	t("Tags"),
	f("Find"),
	m("Move"),
	e("Execute"),
	o("Ownership"),
	p("Permissions/Process"),
	i("Set Immutability Policy"),
	u("Update");
	
	String displayName;
	
	private SignedResourceTypePermissions(String name) {
		this.displayName = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Enum constants are single shared instances, so this changes the label for every user of that
	 * constant.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	
}
