/*
 * ClusteredServiceDeployer counts a deployment as done only when the status code equals
 * STATUS_PASS_CODE. A null or other code keeps the shared virtual services cache unchanged.
 */
package com.zallador.pg.integration.deployment.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of deploying a virtual service: status code and message, and the endpoints it is bound to.
 */
public class VirtualServiceDeployResponse {

	private String key;
	private String name;
	private String targetName;
	private String statusCode;
	private String statusMessage;
	/**
	 * The list starts empty, so callers can add endpoints without a null check. The getter returns
	 * the list itself, and the setter replaces it without copying.
	 */
	private List<String> bindingEndPoints = new ArrayList<String>();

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

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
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

	public List<String> getBindingEndPoints() {
		return bindingEndPoints;
	}

	public void setBindingEndPoints(List<String> bindingEndPoints) {
		this.bindingEndPoints = bindingEndPoints;
	}
}
