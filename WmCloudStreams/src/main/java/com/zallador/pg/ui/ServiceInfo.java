/*
 * A plain holder for a virtual service's name, description, WSDL URL, operation names and consumer
 * names; nothing is checked or defaulted, so each value stays null until its setter runs.
 */
package com.zallador.pg.ui;

/**
 * What the administration pages show of a virtual service.
 */
public class ServiceInfo {

	private String name;
	private String description;
	private String wsdlUrl;
	private String[] operations;
	private String[] consumers;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getWsdlUrl() {
		return wsdlUrl;
	}

	public void setWsdlUrl(String wsdlUrl) {
		this.wsdlUrl = wsdlUrl;
	}

	public String[] getOperations() {
		return operations;
	}

	/**
	 * The array is kept as given, not copied, so later changes to the caller's array show through
	 * getOperations.
	 */
	public void setOperations(String[] operations) {
		this.operations = operations;
	}

	public String[] getConsumers() {
		return consumers;
	}

	public void setConsumers(String[] consumers) {
		this.consumers = consumers;
	}
}
