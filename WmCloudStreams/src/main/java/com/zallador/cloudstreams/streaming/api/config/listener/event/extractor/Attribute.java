package com.zallador.cloudstreams.streaming.api.config.listener.event.extractor;

/**
 * An attribute extracted from an event: its name, the path that locates it in the event (a JSON
 * pointer for JSON events), whether it identifies the event, and the value last extracted.
 */
public class Attribute {

	private final String name;
	private final String path;
	private final boolean id;
	private String value;

	// A null id flag means the attribute is not an id.
	public Attribute(String name, String path, Boolean id) {
		this.name = name;
		this.path = path;
		this.id = Boolean.TRUE.equals(id);
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean isId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
