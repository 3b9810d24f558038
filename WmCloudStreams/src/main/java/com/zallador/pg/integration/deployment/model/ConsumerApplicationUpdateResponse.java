/*
 * ClusteredConsumerManager.update compares the status code with STATUS_PASS_CODE before it copies
 * the stored consumer into the shared cache. A null response, or any other code, leaves the cache
 * unchanged.
 */
package com.zallador.pg.integration.deployment.model;

/**
 * The result of adding or updating a consumer application.
 */
public class ConsumerApplicationUpdateResponse {

	private String key;
	private String name;
	private String statusCode;
	private String statusMessage;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
