/*
 * Signs outgoing HTTP requests with an Azure service shared access signature placed in the request
 * URI query. A ready token from the connection context is used as is; otherwise the service SAS
 * settings are copied into an IData pipeline, the SAS helper generates a token into that pipeline,
 * and the account SAS activator's static helpers read the result and append it to the URI. Token
 * generation depends on the helper writing either "sasToken" or "error" back into the same
 * pipeline.
 */
package com.zallador.cloudstreams.conn.impl.auth.azure;

import com.zallador.cloudstreams.config.AzureSASTokenGenerationHelper;
import com.zallador.cloudstreams.conn.impl.ContextPropertyConstants;
import com.zallador.cloudstreams.conn.impl.HCConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.auth.BaseAuthSchemeActivator;
import com.zallador.cloudstreams.conn.impl.azure.AzureServiceSASConfig;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpRequest;
import org.apache.http.client.protocol.HttpClientContext;

public class AzureServiceSASActivator extends BaseAuthSchemeActivator implements
ContextPropertyConstants {
	public AzureServiceSASActivator(final HCConnectionConfiguration hcConnConfig,
			final HttpClientContext httpClientContext) {
		super(hcConnConfig, httpClientContext);
	}
	/**
	 * Adds the SAS token to the query of the request URI: the configured token (azure.sasToken), or,
	 * when it is blank, a token generated from the service SAS settings (with the signed identifier
	 * only when a stored access policy is used).
	 */
	@Override
	public void activate(HttpRequest httpRequest, URI targetUri)
			throws Exception {
		// A context token wins whenever it is non-blank; the service SAS configuration is
		// consulted only when this value is null, empty or whitespace.
		String sasToken = getContextAttributeAsString("azure.sasToken");
		AzureServiceSASConfig config = hcConnConfig.getAzureServiceSASConfig();
		// With a blank token and no configuration, sasToken stays blank and addSASToken returns
		// without touching the URI, so the request is sent without a signature.
		if (StringUtils.isBlank(sasToken) && config != null) {
			IData pipeline = IDataFactory.create();
			ValuesEmulator.put(pipeline, "azure.accountName", config.getAccountName());
			ValuesEmulator.put(pipeline, "azure.accountKey", config.getAccountKey());
			// Without a stored access policy the azure.signedIdentifier key is left out of the
			// pipeline entirely rather than put with a null value.
			if (config.isUseStoredAccessPolicy()) {
				ValuesEmulator.put(pipeline, "azure.signedIdentifier", config.getSignedIdentifier());
			}
			ValuesEmulator.put(pipeline, "azure.signedPermission", config.getSignedPermission());
			ValuesEmulator.put(pipeline, "azure.signedStart", config.getSignedStart());
			ValuesEmulator.put(pipeline, "azure.signedExpiry", config.getSignedExpiry());
			ValuesEmulator.put(pipeline, "azure.signedResource", config.getSignedResource());
			ValuesEmulator.put(pipeline, "azure.signedProtocol", config.getSignedProtocol());
			ValuesEmulator.put(pipeline, "azure.signedIP", config.getSignedIP());
			ValuesEmulator.put(pipeline, "azure.signedEncryptionScope", config.getSignedEncryptionScope());
			ValuesEmulator.put(pipeline, "azure.blobName", config.getBlobName());
			ValuesEmulator.put(pipeline, "azure.containerName", config.getContainerName());
			ValuesEmulator.put(pipeline, "azure.queueName", config.getQueueName());
			ValuesEmulator.put(pipeline, "azure.tableName", config.getTableName());
			ValuesEmulator.put(pipeline, "azure.startPk", config.getStartPk());
			ValuesEmulator.put(pipeline, "azure.startRk", config.getStartRk());
			ValuesEmulator.put(pipeline, "azure.endPk", config.getEndPk());
			ValuesEmulator.put(pipeline, "azure.endRk", config.getEndRk());
			ValuesEmulator.put(pipeline, "azure.shareName", config.getShareName());
			ValuesEmulator.put(pipeline, "azure.fileName", config.getFileName());
			ValuesEmulator.put(pipeline, "azure.responseContentDisposition", config.getResponseContentDisposition());
			ValuesEmulator.put(pipeline, "azure.responseContentType", config.getResponseContentType());
			ValuesEmulator.put(pipeline, "azure.responseContentEncoding", config.getResponseContentEncoding());
			ValuesEmulator.put(pipeline, "azure.responseContentLanguage", config.getResponseContentLanguage());
			ValuesEmulator.put(pipeline, "azure.responseCacheControl", config.getResponseCacheControl());
			AzureSASTokenGenerationHelper.generateServiceSASToken(pipeline);
			// An "error" entry in the pipeline is raised through the logger with code 0300.0139;
			// otherwise the generated "sasToken" is returned, which may be null.
			sasToken = AzureAccountSASActivator.generatedToken(pipeline);
		}
		// Nothing is added if the request is not an HttpRequestBase or its query already has sig=;
		// for a query "comp=list" and token "?sv=a&sig=b", the URI query becomes
		// "comp=list&sv=a&sig=b", with any fragment kept at the end.
		AzureAccountSASActivator.addSASToken(httpRequest, sasToken);
	}

	/**
	 * Returns false for every request, whatever its content.
	 */
	@Override
	public boolean skipAuthentication(HttpRequest httpRequest) {
		return false;
	}

}
