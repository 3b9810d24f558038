/*
 * Turns one streaming-provider XML element into a flat key/value record in assetData, then derives
 * two things from that record: the values offered for variable substitution at deploy time and the
 * other assets the provider depends on. The element constructor runs these steps in order.
 * Properties and references read only assetData, so setAssetData must come first. delete removes a
 * deployed provider by calling a server service with the provider's short name. The other two
 * constructors leave assetData unfilled and hand setup to the superclass.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetReference;
import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetType;
import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.zallador.cloudstreams.deployer.ns.assets.rt.utils.CloudStreamsConfigDataAccessor;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CloudStreamsStreamingProviderAsset extends CloudStreamsConfigAsset {
	
	/**
	 * Each key below is used both as the assetData key written by setAssetData and as the property
	 * name given to PropertyConfig, so renaming one changes both.
	 */
	private static final String STREAMING_PROV_SSL_TS_ALIAS = "streaming.prov.ssl.ts.alias";

	private static final String STREAMING_PROV_AUTHN_ALIAS = "streaming.prov.authn.alias";

	private static final String STREAMING_PROV_NOTIFY_META_EVENTS = "streaming.prov.notify.meta.events";

	private static final String STREAMING_PROV_SSL_VALIDATE_CERTS = "streaming.prov.ssl.validateCerts";

	private static final String STREAMING_PROV_SSL_KS_ALIAS = "streaming.prov.ssl.ks.alias";

	private static final String STREAMING_PROV_AUTHN_ESB_SERVICE = "streaming.prov.authn.esb.service";

	private static final String STREAMING_PROV_AUTHN_BASIC_PWD = "streaming.prov.authn.basic.pwd";

	private static final String STREAMING_AUTHN_BASIC_HANDLE = "streaming.authn.basic.handle";

	private static final String STREAMING_PROV_AUTHN_BASIC_USERNAME = "streaming.prov.authn.basic.username";

	private static final String STREAMING_PROV_AUTHN_TYPE = "streaming.prov.authn.type";

	private static final String STREAMING_PROV_CONN_READ_TIMEOUT = "streaming.prov.conn.read.timeout";

	private static final String STREAMING_PROV_CONN_TIMEOUT = "streaming.prov.conn.timeout";

	private static final String STREAMING_PROV_CONN_DEBUG = "streaming.prov.conn.debug";

	private static final String STREAMING_PROV_ENDPOINT = "streaming.prov.endpoint";

	private static final String STREAMING_PROV_API_VERSION = "streaming.prov.api.version";

	private static final String STREAMING_PROV_CLIENT_TYPE = "streaming.prov.client.type";

	/**
	 * Package-private, unlike the other keys, so other classes in this package can read the
	 * provider name from assetData.
	 */
	static final String STREAMING_PROV_NAME = "streaming.prov.name";

	/**
	 * Builds the asset from a deployment component and file handler; all setup is left to the
	 * superclass constructor.
	 */
	CloudStreamsStreamingProviderAsset(ComponentConfig component, FileHandler fileHandler)
			throws CloudStreamsDeployerException {
		super(component, fileHandler);
	}

	/**
	 * The asset name is the element's ns2:name text, and the prefix and implementation type come
	 * from the streaming-providers asset type.
	 */
	CloudStreamsStreamingProviderAsset(Element assetElement) throws CloudStreamsDeployerException {
		super(CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_PROVIDERS.getPrefix(),
				CloudStreamsConfigDataAccessor.getChildElementValue(assetElement, "ns2:name"),
				CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_PROVIDERS.getImplementationType());
		// Properties and references are built only from assetData, so calling them before
		// setAssetData would see none of the element's values.
		setAssetData(assetElement);
		setPropertiesForVarSub();
		setAssetReferences();
	}

	/**
	 * Carries only the name; delete needs nothing more, since it uses only name.
	 */
	CloudStreamsStreamingProviderAsset(String assetName) {
		super(CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_PROVIDERS.getPrefix(), assetName,
				CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_PROVIDERS.getImplementationType());
	}

	/**
	 * Deletes by short name, the text after the last dot, so "prefix.myProv" sends "myProv". A
	 * name with no dot gives index -1 + 1 = 0 and is sent whole.
	 */
	@Override
	public void delete() throws CloudStreamsDeployerException {
		IData data = IDataFactory.create();
		ValuesEmulator.put(data, "name", name.substring(name.lastIndexOf(".") + 1));
		try {
			Service.doInvoke("cloudstreams.streaming", "deleteProvider", data);
			// The error is read back from the same IData passed in, so the service must report a
			// failed delete by writing delete.error into its input pipeline; a non-empty value is
			// raised as an exception.
			String errorMessage = ValuesEmulator.getString(data, "delete.error");
			if (errorMessage != null && !errorMessage.isEmpty())
				throw new CloudStreamsDeployerException(errorMessage);
		} catch (Exception ex) {
			throw new CloudStreamsDeployerException(ex);
		}
	}

	/**
	 * Copies each needed child value into assetData. ns2:name is stored twice, under "name" and
	 * under STREAMING_PROV_NAME.
	 */
	void setAssetData(Element assetElement) throws CloudStreamsDeployerException {
		ValuesEmulator.put(assetData, "name",
				CloudStreamsConfigDataAccessor.getChildElementValue(assetElement, "ns2:name"));
		ValuesEmulator.put(assetData, STREAMING_PROV_NAME,
				CloudStreamsConfigDataAccessor.getChildElementValue(assetElement, "ns2:name"));
		ValuesEmulator.put(assetData, STREAMING_PROV_CLIENT_TYPE,
				CloudStreamsConfigDataAccessor.getChildElementValue(assetElement, "ns2:type"));
		ValuesEmulator.put(assetData, STREAMING_PROV_API_VERSION, CloudStreamsConfigDataAccessor
				.getChildElementValue(assetElement, "ns2:apiVersion"));
		ValuesEmulator.put(assetData, STREAMING_PROV_ENDPOINT,
				CloudStreamsConfigDataAccessor.getChildElementValue(assetElement, "ns2:endpoint"));

		// Only the first ns2:connectionConfig child is used; any later ones are ignored.
		Node connectionConfig = CloudStreamsConfigDataAccessor.getChildElementNodes(assetElement, "ns2:connectionConfig")
				.item(0);
		ValuesEmulator.put(assetData, STREAMING_PROV_CONN_DEBUG, CloudStreamsConfigDataAccessor
				.getChildElementValue(connectionConfig, "ns2:debugEnabled"));
		ValuesEmulator.put(assetData, STREAMING_PROV_CONN_TIMEOUT, CloudStreamsConfigDataAccessor
				.getChildElementValue(connectionConfig, "ns2:connectTimeout"));
		ValuesEmulator.put(assetData, STREAMING_PROV_CONN_READ_TIMEOUT, CloudStreamsConfigDataAccessor
				.getChildElementValue(connectionConfig, "ns2:readTimeout"));

		// The authentication block sits inside connectionConfig, not directly under the asset
		// element.
		Node authnConfig = CloudStreamsConfigDataAccessor
				.getChildElementNodes(connectionConfig, "ns2:authnConfig").item(0);
		String authnType = CloudStreamsConfigDataAccessor
				.getChildElementValue(authnConfig, "ns2:type");
		ValuesEmulator.put(assetData, STREAMING_PROV_AUTHN_TYPE, authnType);
		String username = CloudStreamsConfigDataAccessor
				.getChildElementValue(authnConfig, "ns2:username");
		ValuesEmulator.put(assetData, STREAMING_PROV_AUTHN_BASIC_USERNAME, username);
		try {
			// The password stays empty unless the type is BASIC and a username is present. The
			// lookup key is the handle prefix joined directly to the username, so user "svc" gives
			// "streaming.authn.basic.handlesvc".
			String password = "";
			if ("BASIC".equals(authnType) && username != null && !username.isEmpty()) {
				password = offlinePassmanAccess(STREAMING_AUTHN_BASIC_HANDLE + username);
			}
			ValuesEmulator.put(assetData, STREAMING_PROV_AUTHN_BASIC_PWD, password);
		} catch (Exception e) {
			throw new CloudStreamsDeployerException(e);
		}
		ValuesEmulator.put(assetData, STREAMING_PROV_AUTHN_ALIAS,
				CloudStreamsConfigDataAccessor.getChildElementValue(authnConfig, "ns2:alias"));
		ValuesEmulator.put(assetData, STREAMING_PROV_AUTHN_ESB_SERVICE, CloudStreamsConfigDataAccessor
				.getChildElementValue(authnConfig, "ns2:esbService"));

		// sslConfig is read from the asset element itself, as a sibling of connectionConfig rather
		// than a child of it.
		Node sslConfig = CloudStreamsConfigDataAccessor.getChildElementNodes(assetElement, "ns2:sslConfig")
				.item(0);
		ValuesEmulator.put(assetData, STREAMING_PROV_SSL_TS_ALIAS, CloudStreamsConfigDataAccessor
				.getChildElementValue(sslConfig, "ns2:trustStoreAlias"));
		ValuesEmulator.put(assetData, STREAMING_PROV_SSL_KS_ALIAS, CloudStreamsConfigDataAccessor
				.getChildElementValue(sslConfig, "ns2:keyStoreAlias"));
		ValuesEmulator.put(assetData, STREAMING_PROV_SSL_VALIDATE_CERTS, CloudStreamsConfigDataAccessor
				.getChildElementValue(sslConfig, "ns2:validateCerts"));

		ValuesEmulator.put(assetData, STREAMING_PROV_NOTIFY_META_EVENTS, CloudStreamsConfigDataAccessor
				.getChildElementValue(assetElement, "ns2:notifyMetaEvents"));
	}

	/**
	 * Always adds nine properties: client type, API version, endpoint, meta-event notification,
	 * connection debug, both timeouts and both SSL aliases. Then it adds the fields of the chosen
	 * authentication type. BASIC gives 11 in all, OAUTH_1, OAUTH_2 or ESB_CALLBACK give 10, and
	 * any other type stays at 9.
	 */
	@Override
	protected void setPropertiesForVarSub() throws CloudStreamsDeployerException {
		PropertyConfig propClientType = new PropertyConfig(STREAMING_PROV_CLIENT_TYPE,
				ValuesEmulator.getString(assetData, STREAMING_PROV_CLIENT_TYPE));
		propClientType.setDisplayName("Client Type");
		propertiesForVarSub.add(propClientType);

		PropertyConfig propAPIVersion = new PropertyConfig(STREAMING_PROV_API_VERSION,
				ValuesEmulator.getString(assetData, STREAMING_PROV_API_VERSION));
		propAPIVersion.setDisplayName("API Version");
		propertiesForVarSub.add(propAPIVersion);

		PropertyConfig propAPIEndpoint = new PropertyConfig(STREAMING_PROV_ENDPOINT,
				ValuesEmulator.getString(assetData, STREAMING_PROV_ENDPOINT));
		propAPIEndpoint.setDisplayName("API Endpoint");
		propertiesForVarSub.add(propAPIEndpoint);

		PropertyConfig propNotifyMetaChannelEvents = new PropertyConfig(STREAMING_PROV_NOTIFY_META_EVENTS, ValuesEmulator.getString(assetData, STREAMING_PROV_NOTIFY_META_EVENTS));
		propNotifyMetaChannelEvents.setDisplayName("Notify Meta Channel Events");
		propertiesForVarSub.add(propNotifyMetaChannelEvents);

		PropertyConfig propEnableConnectionDebug = new PropertyConfig(STREAMING_PROV_CONN_DEBUG,
				ValuesEmulator.getString(assetData, STREAMING_PROV_CONN_DEBUG));
		propEnableConnectionDebug.setDisplayName("Enable Connection Debug");
		propertiesForVarSub.add(propEnableConnectionDebug);

		PropertyConfig propConnectionTimeout = new PropertyConfig(STREAMING_PROV_CONN_TIMEOUT,
				ValuesEmulator.getString(assetData, STREAMING_PROV_CONN_TIMEOUT));
		propConnectionTimeout.setDisplayName("Connection timeout");
		propertiesForVarSub.add(propConnectionTimeout);

		PropertyConfig propConnectionReadTimeout = new PropertyConfig(STREAMING_PROV_CONN_READ_TIMEOUT,
				ValuesEmulator.getString(assetData, STREAMING_PROV_CONN_READ_TIMEOUT));
		propConnectionReadTimeout.setDisplayName("Read Timeout");
		propertiesForVarSub.add(propConnectionReadTimeout);

		PropertyConfig propSSLTrustoreAlias = new PropertyConfig(STREAMING_PROV_SSL_TS_ALIAS,
				ValuesEmulator.getString(assetData, STREAMING_PROV_SSL_TS_ALIAS));
		propSSLTrustoreAlias.setDisplayName("SSL Trustore Alias");
		propertiesForVarSub.add(propSSLTrustoreAlias);

		PropertyConfig propKeystoreAlias = new PropertyConfig(STREAMING_PROV_SSL_KS_ALIAS,
				ValuesEmulator.getString(assetData, STREAMING_PROV_SSL_KS_ALIAS));
		propKeystoreAlias.setDisplayName("SSL Keystore Alias");
		propertiesForVarSub.add(propKeystoreAlias);

		PropertyConfig propValidateCertificate = new PropertyConfig(STREAMING_PROV_SSL_VALIDATE_CERTS,
				ValuesEmulator.getString(assetData, STREAMING_PROV_SSL_VALIDATE_CERTS));
		propValidateCertificate.setDisplayName("Validate SSL Certificate");
		propertiesForVarSub.add(propValidateCertificate);

		String authnType = ValuesEmulator.getString(assetData, STREAMING_PROV_AUTHN_TYPE);

		if ("BASIC".equals(authnType)) {
			PropertyConfig propBasicAuthUsername = new PropertyConfig(STREAMING_PROV_AUTHN_BASIC_USERNAME,
					ValuesEmulator.getString(assetData, STREAMING_PROV_AUTHN_BASIC_USERNAME));
			propBasicAuthUsername.setDisplayName("Basic Authentication Username");
			propertiesForVarSub.add(propBasicAuthUsername);

			// The password value offered here is the one fetched in setAssetData, empty when no
			// username was given.
			PropertyConfig propBasicAuthPassword = new PropertyConfig(STREAMING_PROV_AUTHN_BASIC_PWD,
					ValuesEmulator.getString(assetData, STREAMING_PROV_AUTHN_BASIC_PWD));
			propBasicAuthPassword.setDisplayName("Basic Authentication Password");
			propertiesForVarSub.add(propBasicAuthPassword);
		}
		// Both OAuth versions share the same alias property.
		boolean oauthv10a = "OAUTH_1".equals(authnType);
		boolean oauthv20 = "OAUTH_2".equals(authnType);
		if (oauthv10a || oauthv20) {
			PropertyConfig propOAuthAlias = new PropertyConfig(STREAMING_PROV_AUTHN_ALIAS,
					ValuesEmulator.getString(assetData, STREAMING_PROV_AUTHN_ALIAS));
			propOAuthAlias.setDisplayName("OAuth Alias");
			propertiesForVarSub.add(propOAuthAlias);
		}
		if ("ESB_CALLBACK".equals(authnType)) {
			PropertyConfig propESBCallbackService = new PropertyConfig(STREAMING_PROV_AUTHN_ESB_SERVICE,
					ValuesEmulator.getString(assetData, STREAMING_PROV_AUTHN_ESB_SERVICE));
			propESBCallbackService.setDisplayName("Authentication ESB Service");
			propertiesForVarSub.add(propESBCallbackService);
		}
	}

	/**
	 * Adds at most one authentication reference: an OAuth token at run time for OAUTH_1 or
	 * OAUTH_2, or a flow service at design time for ESB_CALLBACK. It also adds one run-time
	 * reference each for the truststore and keystore aliases. A null or empty value adds nothing,
	 * so the list holds zero to three entries.
	 */
	@Override
	protected void setAssetReferences() {
		String authnType = ValuesEmulator.getString(assetData, STREAMING_PROV_AUTHN_TYPE);
		if ("OAUTH_1".equals(authnType) || "OAUTH_2".equals(authnType)) {
			String oauthAlias = ValuesEmulator.getString(assetData, STREAMING_PROV_AUTHN_ALIAS);
			if (oauthAlias != null && !oauthAlias.isEmpty()) {
				// The referenced component's name is built from the OAuth-tokens prefix plus the
				// alias, matching how those token assets are named.
				String oauthComponentName = DeployerUtils.formRuntimeComponentName(
						CloudStreamsRunTimeAssetType.CLOUDSTREAMS_OAUTH_TOKENS.getPrefix(), oauthAlias);
				assetReferences.add(new CloudStreamsAssetReference(oauthComponentName, oauthComponentName,
						oauthComponentName,
						CloudStreamsRunTimeAssetType.CLOUDSTREAMS_OAUTH_TOKENS.getImplementationType(),
						CloudStreamsAssetType.RUN_TIME));
			}
		} else if ("ESB_CALLBACK".equals(authnType)) {
			String authnESBService = ValuesEmulator.getString(assetData, STREAMING_PROV_AUTHN_ESB_SERVICE);
			if (authnESBService != null && !authnESBService.isEmpty()) {
				// The reference keeps the raw service name as its first and third values, with
				// only the second passed through formComponentName.
				String authnESBServiceComponentName = DeployerUtils.formComponentName(authnESBService);
				assetReferences.add(new CloudStreamsAssetReference(authnESBService, authnESBServiceComponentName,
						authnESBService, "isflowservice", CloudStreamsAssetType.DESIGN_TIME));
			}
		}
		String trustStoreAlias = ValuesEmulator.getString(assetData, STREAMING_PROV_SSL_TS_ALIAS);
		if (trustStoreAlias != null && !trustStoreAlias.isEmpty()) {
			// This local name hides the inherited name field inside this block.
			String name = DeployerUtils.formRuntimeComponentName("TruststoreAlias", trustStoreAlias);
			assetReferences.add(new CloudStreamsAssetReference(name, name, name, "istruststorealias",
					CloudStreamsAssetType.RUN_TIME));
		}
		String keyStoreAlias = ValuesEmulator.getString(assetData, STREAMING_PROV_SSL_KS_ALIAS);
		if (keyStoreAlias != null && !keyStoreAlias.isEmpty()) {
			String name = DeployerUtils.formRuntimeComponentName("KeystoreAlias", keyStoreAlias);
			assetReferences.add(new CloudStreamsAssetReference(name, name, name, "iskeystorealias",
					CloudStreamsAssetType.RUN_TIME));
		}
	}
}
