/*
 * A mutable request bean. After a successful deploy, ClusteredServiceDeployer builds a
 * DeployedVsInfo from the whole object and caches it under getName().
 */
package com.zallador.pg.integration.deployment.model;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A request to deploy a virtual service: its name and key, its definition (VSD), its WSDL jar and when it was last changed.
 */
public class VirtualServiceDeployInput {

	private String name;
	private String key;
	private String targetName;
	private String vsdString;
	private String vsdSchemaVersion;
	/**
	 * The byte array is stored and returned without copying, so changes the caller makes after
	 * setting it show through.
	 */
	private byte[] wsdlBytes;
	/**
	 * This is null until set.
	 */
	private XMLGregorianCalendar deployDate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getVsdString() {
		return vsdString;
	}

	public void setVsdString(String vsdString) {
		this.vsdString = vsdString;
	}

	public String getVsdSchemaVersion() {
		return vsdSchemaVersion;
	}

	public void setVsdSchemaVersion(String vsdSchemaVersion) {
		this.vsdSchemaVersion = vsdSchemaVersion;
	}

	public byte[] getWsdlBytes() {
		return wsdlBytes;
	}

	public void setWsdlBytes(byte[] wsdlBytes) {
		this.wsdlBytes = wsdlBytes;
	}

	public XMLGregorianCalendar getDeployDate() {
		return deployDate;
	}

	public void setDeployDate(XMLGregorianCalendar deployDate) {
		this.deployDate = deployDate;
	}
}
