package com.zallador.cloudstreams.streaming.api.client.request;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One custom HTTP header sent with a channel request: a name and its value.
 */
@XmlType(name = "HeaderType", namespace = "http://com.zallador.cloudstreams.streaming")
@XmlAccessorType(XmlAccessType.FIELD)
public class Header implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	String name;
	@XmlAttribute
	String value;

	// Needed by JAXB.
	public Header() {
	}

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
