/*
 * RegisteredConsumerNamesDeployer.update always fills it with status code "OK" and the message
 * "Registered consumer names of <service> updated".
 */
package com.zallador.pg.integration.deployment.model;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The result of setting the consumer applications registered for a service.
 */
public class RegisteredConsumerNamesUpdateResponse {

	private String serviceName;
	/**
	 * createResponse puts the request's own collection here, so it is shared with the request
	 * rather than copied. It is null when the request's names were null.
	 */
	private Collection<String> consumerNames = new LinkedHashSet<String>();
	private String statusCode;
	private String statusMessage;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public Collection<String> getConsumerNames() {
		return consumerNames;
	}

	public void setConsumerNames(Collection<String> consumerNames) {
		this.consumerNames = consumerNames;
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
