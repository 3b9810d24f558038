package com.zallador.pg.integration.deployment.model;

/**
 * A request to remove a consumer application, named or identified by its key.
 */
public class ConsumerApplicationRemoveInput {

	private String name;
	private String key;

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
}
