package com.zallador.pg.integration.deployment.model;

/**
 * A request to undeploy a virtual service, named or identified by its key.
 */
public class VirtualServiceUndeployInput {

	private String name;
	private String key;
	private String targetName;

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
}
