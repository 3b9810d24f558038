/*
 * Puts an Azure shared access signature on outgoing requests by appending it to the query of the
 * request URI. activate prefers a token already stored in the context. When that is blank and the
 * connection has account SAS settings, it copies those settings into a fresh pipeline, lets
 * AzureSASTokenGenerationHelper write the token there, and reads it back through generatedToken.
 * addSASToken then edits the request URI in place, but leaves it alone when no token is available
 * or a signature is already present.
 */
package com.zallador.cloudstreams.conn.impl.auth.azure;

import com.zallador.cloudstreams.config.AzureSASTokenGenerationHelper;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.impl.ContextPropertyConstants;
import com.zallador.cloudstreams.conn.impl.HCConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.auth.BaseAuthSchemeActivator;
import com.zallador.cloudstreams.conn.impl.azure.AzureAccountSASConfig;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;

public class AzureAccountSASActivator extends BaseAuthSchemeActivator implements
ContextPropertyConstants {
	public AzureAccountSASActivator(final HCConnectionConfiguration hcConnConfig,
			final HttpClientContext httpClientContext) {
		super(hcConnConfig, httpClientContext);
	}
	/**
	 * Adds the SAS token to the query of the request URI: the configured token (azure.sasToken), or,
	 * when it is blank, a token generated from the account SAS settings.
	 */
	@Override
	public void activate(HttpRequest httpRequest, URI targetUri)
			throws Exception {
		String sasToken = getContextAttributeAsString("azure.sasToken");
		AzureAccountSASConfig config = hcConnConfig.getAzureAccountSASConfig();
		// With a blank context token and no account SAS settings, sasToken stays blank and
		// addSASToken returns without changing the request.
		if (StringUtils.isBlank(sasToken) && config != null) {
			IData pipeline = IDataFactory.create();
			ValuesEmulator.put(pipeline, "azure.accountName", config.getAccountName());
			ValuesEmulator.put(pipeline, "azure.accountKey", config.getAccountKey());
			ValuesEmulator.put(pipeline, "azure.signedPermission", config.getSignedPermission());
			ValuesEmulator.put(pipeline, "azure.signedStart", config.getSignedStart());
			ValuesEmulator.put(pipeline, "azure.signedExpiry", config.getSignedExpiry());
			ValuesEmulator.put(pipeline, "azure.signedResourceTypes", config.getSignedResourceTypes());
			ValuesEmulator.put(pipeline, "azure.signedServices", config.getSignedServices());
			ValuesEmulator.put(pipeline, "azure.signedProtocol", config.getSignedProtocol());
			ValuesEmulator.put(pipeline, "azure.endpointSuffix", config.getEndpointSuffix());
			AzureSASTokenGenerationHelper.generateAccountSASToken(pipeline);
			sasToken = generatedToken(pipeline);
		}
		addSASToken(httpRequest, sasToken);
	}

	@Override
	public boolean skipAuthentication(HttpRequest httpRequest) {
		return false;
	}

	/**
	 * The token that the SAS helper wrote into the pipeline; the helper's error is raised instead.
	 */
	static String generatedToken(IData pipeline) {
		// The helper's result is read back from the pipeline: its "error" entry is checked before
		// its "sasToken" entry is returned.
		String error = ValuesEmulator.getString(pipeline, "error");
		if (error != null) {
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0139", new Object[] { error });
		}
		return ValuesEmulator.getString(pipeline, "sasToken");
	}

	/**
	 * Appends the SAS token (with or without its leading "?") to the query of the request URI,
	 * unless that query already holds a signature ("sig").
	 */
	static void addSASToken(HttpRequest httpRequest, String sasToken) {
		if (StringUtils.isBlank(sasToken) || !(httpRequest instanceof HttpRequestBase)) {
			return;
		}
		HttpRequestBase request = (HttpRequestBase) httpRequest;
		URI uri = request.getURI();
		String query = uri.getRawQuery();
		// Prefixing "&" lets one contains check find sig as the first parameter or a later one,
		// e.g. query "sig=abc" becomes "&sig=abc"; a name such as "xsig" does not match.
		if (query != null && ("&" + query).contains("&sig=")) {
			return;
		}
		String token = StringUtils.removeStart(sasToken.trim(), "?");
		String uriStr = uri.toString();
		int hash = uriStr.indexOf('#');
		String fragment = hash < 0 ? "" : uriStr.substring(hash);
		String base = hash < 0 ? uriStr : uriStr.substring(0, hash);
		// A URI ending in a bare "?" has an empty raw query, so the token follows that "?"
		// directly instead of adding a second one.
		request.setURI(URI.create(base + (StringUtils.isEmpty(query) ? (base.endsWith("?") ? "" : "?") : "&") + token + fragment));
	}
}
