/*
 * Holds a deployed service's name, description and default flag, filled by the constructors and
 * read through public getters, with protected setters.
 */
package com.zallador.cloudstreams.deployment.collectionkeys.model;

/**
 * Name, description and default flag of a service deployed to this integration server.
 */
public class DeployedServiceInfo {
	private String name;
	private String description;
	private boolean isDefault;

	public DeployedServiceInfo(String inSvcName, String inDescription) {
		// The two-argument form delegates with false, so a service is non-default unless a caller
		// passes true.
		this(inSvcName, inDescription, false);
	}

	public DeployedServiceInfo(String inSvcName, String inDescription, boolean inDefaultFlag) {
		setName(inSvcName);
		setDescription(inDescription);
		// Assigned directly rather than through setIsDefault, so an overriding setter is not
		// called here.
		this.isDefault = inDefaultFlag;
	}

	public String getName() {
		return name;
	}

	protected void setName(String inName) {
		name = inName;
	}

	public String getDescription() {
		return description;
	}

	protected void setDescription(String inDesc) {
		description = inDesc;
	}

	public boolean isDefault() {
		return isDefault;
	}

	protected void setIsDefault(boolean inFlag) {
		isDefault = inFlag;
	}
}
