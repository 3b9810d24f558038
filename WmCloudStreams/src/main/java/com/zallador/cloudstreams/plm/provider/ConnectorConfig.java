package com.zallador.cloudstreams.plm.provider;

/**
 * One configuration setting of a connector as shown to the user: name, value, data type and the
 * localized display name.
 */
public class ConnectorConfig {

	private final String name;
	private final String value;
	private final String type;
	private String displayName;

	public ConnectorConfig(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
