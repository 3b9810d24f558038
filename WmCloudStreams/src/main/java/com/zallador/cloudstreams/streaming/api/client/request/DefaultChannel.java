package com.zallador.cloudstreams.streaming.api.client.request;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * The channel a subscriber listens to: its endpoint (a CometD channel path or an HTTP address), the
 * HTTP method (GET unless set), the content type and entity body of the request, and custom
 * headers. The channel is named by its endpoint.
 */
@XmlType(name = "ChannelType", namespace = "http://com.zallador.cloudstreams.streaming")
@XmlAccessorType(XmlAccessType.FIELD)
public class DefaultChannel implements IChannel {

	private static final long serialVersionUID = 1L;

	String endpoint;
	HttpMethod method = HttpMethod.GET;
	String contentType;
	String entity;
	@XmlElementWrapper(name = "headers")
	@XmlElement(name = "header")
	List<Header> headers;

	// Needed by JAXB.
	public DefaultChannel() {
	}

	public DefaultChannel(String endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	public String getName() {
		return endpoint;
	}

	@Override
	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	public HttpMethod getMethod() {
		return method;
	}

	public void setMethod(HttpMethod method) {
		this.method = method;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	// The live list, created on first call, so callers add headers to it directly.
	public List<Header> getHeaders() {
		if (headers == null) {
			headers = new ArrayList<Header>();
		}
		return headers;
	}
}
