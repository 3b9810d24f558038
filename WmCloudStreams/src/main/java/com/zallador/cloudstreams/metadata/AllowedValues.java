package com.zallador.cloudstreams.metadata;

/**
 * One allowed value of a connection field, as resolved from its lookup service: the value itself,
 * its display name and its description.
 */
public class AllowedValues {

	private final String name;
	private final String displayName;
	private final String description;

	public AllowedValues(String name, String displayName, String description) {
		this.name = name;
		this.displayName = displayName;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}
}
