package com.zallador.cloudstreams.conn.impl.auth.azure;

import com.zallador.cloudstreams.conn.impl.ContextPropertyConstants;
import com.zallador.cloudstreams.conn.impl.HCConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.auth.BaseAuthSchemeActivator;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.client.protocol.HttpClientContext;

public class AzureAccountSASActivator extends BaseAuthSchemeActivator implements
ContextPropertyConstants {
	public AzureAccountSASActivator(final HCConnectionConfiguration hcConnConfig,
			final HttpClientContext httpClientContext) {
		super(hcConnConfig, httpClientContext);
	}
	/**
	 * Adds no header or credential to the request.
	 */
	@Override
	public void activate(HttpRequest httpRequest, URI targetUri)
			throws Exception {
		
	}

	/**
	 * Returns false for every request, whatever its content.
	 */
	@Override
	public boolean skipAuthentication(HttpRequest httpRequest) {
		return false;
	}

}
