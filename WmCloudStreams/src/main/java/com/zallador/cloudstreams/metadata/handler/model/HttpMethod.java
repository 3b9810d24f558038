package com.zallador.cloudstreams.metadata.handler.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for HttpMethod simple type: the HTTP method of a subscriber request.
 * 
 */
@XmlType(name = "HttpMethod")
@XmlEnum
public enum HttpMethod {
	GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS;

	public String value() {
		return name();
	}

	public static HttpMethod fromValue(String v) {
		return valueOf(v);
	}
}
