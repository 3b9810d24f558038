package com.zallador.cloudstreams.config.oauth;

/**
 * The service that a connection names to refresh its OAuth access token, and the specification
 * that service implements once it has been checked (null until then).
 */
public class RefreshURLRequestCustomService {

	private final String serviceName;
	private String spec;

	public RefreshURLRequestCustomService(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}
}
