/*
 * Turns a connection node's group properties into a single OAuth details object and returns it in
 * a one-element collection. read first picks the OAuth flavor with getOAuthVersion, gathers the
 * values most flavors share, and hands them to the one builder matching that flavor. It then adds
 * the timeouts and proxy alias and marks the result as a connection node. The builders copy
 * property values into named props and prepend a fixed handle prefix to secret handles. They also
 * attach in-memory tokens fetched from the node through getTransientToken, keyed by the unprefixed
 * handle.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.config.oauth.IOauthDetailsStore;
import com.zallador.cloudstreams.config.oauth.OAuthJWTClientAssertionFileDetails;
import com.zallador.cloudstreams.config.oauth.OAuthJWTFileDetails;
import com.zallador.cloudstreams.config.oauth.OAuthTokenRefreshRequestTypes;
import com.zallador.cloudstreams.config.oauth.OauthFileDetails;
import com.zallador.cloudstreams.config.oauth.OauthVersion;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;

/**
* Builds the OAuth details of a connection node from its connection group properties.
*/
public class ConnectionOAuthDetailsStore implements IOauthDetailsStore{
	
	/**
	 * Source of the node name, provider, package, group properties, passman handles and transient
	 * tokens used by every builder; set once by the constructor.
	 */
	CloudstreamConnectionDataNode connectionDataNode = null;
	
	public ConnectionOAuthDetailsStore(CloudstreamConnectionDataNode connectionDataNode) {
		this.connectionDataNode = connectionDataNode;
	}
	
	@Override
	public Collection<OauthFileDetails> read() {
		// Only one detail is ever added below, so the returned collection always holds exactly one
		// element.
		Collection<OauthFileDetails> details = new LinkedHashSet<OauthFileDetails>();
		IData connectionGroupProperties = connectionDataNode.getConnectionGroupProperties();
		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",
				new String[] { "Tracing connection group properties for oauth file details: "+connectionGroupProperties
					});
		// The node name becomes the key of the resulting details object.
		String inKey = connectionDataNode.getNodeName();
		OauthVersion oauthVersion = getOAuthVersion(connectionGroupProperties);
		
		String inProviderId = connectionDataNode.getProviderName();
		String inClientId = ValuesEmulator.getString(connectionGroupProperties, "oauth.consumerId");
		// The fixed handle prefix is prepended whether or not the property is set; the builders
		// later pass the unprefixed value to setSecureToken as the token key.
		String inClientSecretHandle = "com.zallador.cloudstream."+ValuesEmulator.getString(connectionGroupProperties, "oauth.consumerSecret");
		String accessTokenHandle = "com.zallador.cloudstream."+ValuesEmulator.getString(connectionGroupProperties, "oauth.accessToken");
		String accessTokenSecretHandle = "com.zallador.cloudstream."+ValuesEmulator.getString(connectionGroupProperties, "oauth_v10a.accessTokenSecret");
		String packageName = connectionDataNode.getPackageName();
		String issuer = ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.iss");
		String subject = ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.sub");
		String realm = ValuesEmulator.getString(connectionGroupProperties, "oauth_v10a.realm");
		String signingAlgorithm = ValuesEmulator.getString(connectionGroupProperties, "oauth_v10a.signingAlgorithm");
				
		OauthFileDetails detail = null;
		
		// oauthVersion holds a single value, so at most one of these five branches runs;
		// getOAuthVersion only ever returns one of these five, so detail is set before the
		// timeouts below are added to it.
		if(OauthVersion.V10a.equals(oauthVersion)){
			detail = createV10aFileDetails(inKey,oauthVersion,inProviderId,inClientId,inClientSecretHandle,
					accessTokenHandle,accessTokenSecretHandle,realm,signingAlgorithm,packageName);
		}
		if(OauthVersion.V20.equals(oauthVersion)){
			detail = createV20FileDetails(connectionGroupProperties,inKey,oauthVersion,inProviderId,inClientId,
					inClientSecretHandle, accessTokenHandle,packageName);
		}
		if(OauthVersion.V20_JWT.equals(oauthVersion)){
			detail = createV20JWTFileDetails(connectionGroupProperties,inKey,inProviderId,issuer,subject,accessTokenHandle,packageName,connectionDataNode.getPassmanHandles());
		}
		if(OauthVersion.V20_JWT_CLIENT_ASSERTION.equals(oauthVersion)){
			detail = createV20JWTClientAssertionFileDetails(connectionGroupProperties,inKey,oauthVersion,inProviderId,issuer,subject,accessTokenHandle,packageName,connectionDataNode.getPassmanHandles());
		}
		if(OauthVersion.V21.equals(oauthVersion)){
			detail = createV21FileDetails(oauthVersion);
		}
		// Timeouts and proxy alias are copied as raw strings for every flavor, after the
		// flavor-specific builder has run.
		String connTimeOutString = ValuesEmulator.getString(connectionGroupProperties, "cn.connectTimeout");
		String socketTimeOutString = ValuesEmulator.getString(connectionGroupProperties, "cn.readTimeout");
		String proxyAlias = ValuesEmulator.getString(connectionGroupProperties, "cn.webproxyAlias");
		detail.addProp("cn.connectTimeout", connTimeOutString);
		detail.addProp("cn.readTimeout", socketTimeOutString);
		detail.addProp("cn.webproxyAlias", proxyAlias);
		detail.setConnectionNode(true);
		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",
				new String[] { " Logging OAuth file detail after read "+detail
					});
		details.add(detail);
		return details;
	}
	
	private OauthFileDetails createV20FileDetails(IData connectionGroupProperties,String inKey,OauthVersion oauthVersion,String inProviderId,
			String inClientId,String inClientSecretHandle,String accessTokenHandle,String packageName){
		String refreshToken;
		boolean refreshAccessToken = false;
		// The flag stays false when the property is missing or empty; Boolean.parseBoolean yields
		// true only for "true" in any case, so "yes" or "1" also give false.
		refreshToken = ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.refreshAccessToken");
		if (!StringUtil.isEmpty(refreshToken)) {
			refreshAccessToken = Boolean.parseBoolean(refreshToken);
		}
		// Unlike the V10a and V21 constructors, this one receives the refresh flag directly.
		OauthFileDetails detail  =new OauthFileDetails(inKey,oauthVersion,inProviderId,inClientId,inClientSecretHandle,accessTokenHandle,refreshAccessToken);
		detail.addProp("packageName", packageName);
		detail.setAuthHeaderPrefix(ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.authorizationHeaderPrefix"));
		// Refresh-token props and the refresh token's transient value are added only when
		// refreshing is enabled.
		if (refreshAccessToken) {
			addV20RefreshTokenDetails(connectionGroupProperties, detail);
		}
		detail.addProp("cloudstreamsOauth.instance.url", ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.instanceURL"));
		detail.addProp("cn.keystoreAlias", ValuesEmulator.getString(connectionGroupProperties, "cn.keystoreAlias"));
		detail.addProp("cn.clientKeyAlias", ValuesEmulator.getString(connectionGroupProperties, "cn.clientKeyAlias"));
		detail.addProp("cn.truststoreAlias", ValuesEmulator.getString(connectionGroupProperties, "cn.truststoreAlias"));
		// The raw handle, without the prefix, is the key under which the node's transient access
		// token is stored on the detail.
		String accessTokenPassManHandle = ValuesEmulator.getString(connectionGroupProperties, "oauth.accessToken");
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",
				new String[] { "Saving in memory secret value for V20 "+accessTokenPassManHandle
					});
		detail.setSecureToken(accessTokenPassManHandle, connectionDataNode.getTransientToken(accessTokenPassManHandle));
		
		return detail;
	}
	
	/**
	 * Reads everything it needs from the node and its properties itself, rather than using the
	 * values that read has already computed.
	 */
	private OauthFileDetails createV21FileDetails(OauthVersion oauthVersion){
			IData connectionGroupProperties = connectionDataNode.getConnectionGroupProperties();
			OauthFileDetails detail = new OauthFileDetails(connectionDataNode.getNodeName(),oauthVersion,
					connectionDataNode.getProviderName(),ValuesEmulator.getString(connectionGroupProperties, "oauth.consumerId"),
					"com.zallador.cloudstream."+ValuesEmulator.getString(connectionGroupProperties, "oauth.consumerSecret"),
					"com.zallador.cloudstream."+ValuesEmulator.getString(connectionGroupProperties, "oauth.accessToken"));
			detail.setAuthHeaderPrefix(ValuesEmulator.getString(connectionGroupProperties, "oauth_v21.authorizationHeaderPrefix"));
			boolean refreshAccessToken = false;
			String refreshToken;
			refreshToken = ValuesEmulator.getString(connectionGroupProperties, "oauth_v21.refreshAccessToken");
			// setIsRefreshAccessToken is called only when the property is non-empty; otherwise
			// whatever the constructor set is kept.
			if (!StringUtil.isEmpty(refreshToken)) {
				refreshAccessToken = Boolean.parseBoolean(refreshToken);
				detail.setIsRefreshAccessToken(refreshAccessToken);
			}
			if (refreshAccessToken) {
				// Mirrors the V20 refresh props but reads oauth_v21 keys. The request type comes
				// from accessTokenRefreshRequestType, and grant_type is also set here.
				detail.addProp("refresh.acess.token", "true");
				detail.addProp("refresh.token", "com.zallador.cloudstream."+ValuesEmulator.getString(connectionGroupProperties, "oauth_v21.refreshToken"));
				String refreshTokenPassManHandle = ValuesEmulator.getString(connectionGroupProperties, "oauth_v21.refreshToken");
				ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",
						new String[] { "Saving in memory secret value for V21 "+refreshTokenPassManHandle
							});
				detail.setSecureToken(refreshTokenPassManHandle, connectionDataNode.getTransientToken(refreshTokenPassManHandle));
				detail.addProp("refreshAccessType",getTokenRefreshRequestType(ValuesEmulator.getString(connectionGroupProperties, "oauth_v21.accessTokenRefreshRequestType")));
				detail.addProp("cloudstreamsOauth.refresh.url",ValuesEmulator.getString(connectionGroupProperties, "oauth_v21.accessTokenRefreshURL"));
				detail.addProp("grant_type",ValuesEmulator.getString(connectionGroupProperties, "oauth_v21.accessTokenRefreshGrantType"));
				detail.addProp("refreshRequestTypeCustomService",ValuesEmulator.getString(connectionGroupProperties, "oauth_v21.accessTokenRefreshCustomESBService"));
				
				// Copies each custom oauth_v21.cx. property under its full key, e.g.
				// "oauth_v21.cx.audience" stays "oauth_v21.cx.audience".
				for (String key : ValuesEmulator.getKeys(connectionGroupProperties)) {
					if(key.startsWith("oauth_v21.cx.")) {
						detail.addProp(key, ValuesEmulator.getString(connectionGroupProperties, key));
					}
				}
			}
			detail.addProp("packageName", connectionDataNode.getPackageName());
			detail.addProp("cn.keystoreAlias", ValuesEmulator.getString(connectionGroupProperties, "cn.keystoreAlias"));
			detail.addProp("cn.clientKeyAlias", ValuesEmulator.getString(connectionGroupProperties, "cn.clientKeyAlias"));
			detail.addProp("cn.truststoreAlias", ValuesEmulator.getString(connectionGroupProperties, "cn.truststoreAlias"));
			// The access token is stored after the refresh token, each under its own raw handle,
			// so both transient values are kept on the detail.
			String accessTokenPassManHandle = ValuesEmulator.getString(connectionGroupProperties, "oauth.accessToken");
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",
					new String[] { "Saving in memory secret value for V21 "+accessTokenPassManHandle
						});
			detail.setSecureToken(accessTokenPassManHandle, connectionDataNode.getTransientToken(accessTokenPassManHandle));
			return detail;
	}
	
	private OauthFileDetails createV20JWTFileDetails(IData connectionGroupProperties,String inKey,String inProviderId,
			String inIssuer,String inSubject,String accessTokenHandle,String packageName, String[] passmanHandles){
		// The JWT flavor carries issuer and subject instead of client id and secret.
		OauthFileDetails detail = new OAuthJWTFileDetails(inKey,inProviderId,inIssuer,inSubject,accessTokenHandle);
		detail.addProp("packageName", packageName);
		detail.setAuthHeaderPrefix(ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.authorizationHeaderPrefix"));
		detail.addProp("cloudstreamsOauth.instance.url", ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.instanceURL"));
		detail.addProp("cn.keystoreAlias", ValuesEmulator.getString(connectionGroupProperties, "cn.keystoreAlias"));
		detail.addProp("cn.clientKeyAlias", ValuesEmulator.getString(connectionGroupProperties, "cn.clientKeyAlias"));
		detail.addProp("cn.truststoreAlias", ValuesEmulator.getString(connectionGroupProperties, "cn.truststoreAlias"));
		detail.setPassmanHandles(passmanHandles);
		String keystoreAlias = ValuesEmulator.getString(connectionGroupProperties, "jwt.keystoreAlias");
		String keyAlias = ValuesEmulator.getString(connectionGroupProperties, "jwt.keyAlias");
		// A refresh service is set only when both jwt.keystoreAlias and jwt.keyAlias are
		// non-blank. A configured custom service wins over the default
		// "cloudstreams.oauth:jsonWebTokenFlow". With keystoreAlias "ks" and a blank keyAlias, no
		// service is set.
		boolean isMetaFieldsConfigured = !StringUtil.isNullEmptyOrBlankString(keystoreAlias) && !StringUtil.isNullEmptyOrBlankString(keyAlias);
		if(isMetaFieldsConfigured) {
			String customEsbService = ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.accessTokenRefreshCustomESBService");
			if(!StringUtil.isNullEmptyOrBlankString(customEsbService)) {
				detail.setRefreshRequestTypeCustomService(customEsbService);
			}else {
				detail.setRefreshRequestTypeCustomService("cloudstreams.oauth:jsonWebTokenFlow");
			}
		}
		// Every jwt. property is copied under its full key, including the two aliases checked
		// above.
		String[] keys = ValuesEmulator.getKeys(connectionGroupProperties);
		for (String key : keys) {
			if(key.startsWith("jwt.")) {
				detail.addProp(key, ValuesEmulator.getString(connectionGroupProperties, key));
			}
		}
		String accessTokenPassManHandle = ValuesEmulator.getString(connectionGroupProperties, "oauth.accessToken");
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",
				new String[] { "Saving in memory secret value for V20JWT "+accessTokenPassManHandle
					});
		detail.setSecureToken(accessTokenPassManHandle, connectionDataNode.getTransientToken(accessTokenPassManHandle));
		return detail;
	}

	private OauthFileDetails createV20JWTClientAssertionFileDetails(IData connectionGroupProperties,String inKey,OauthVersion oauthVersion,String inProviderId,
			String inIssuer,String inSubject,String accessTokenHandle,String packageName, String[] passmanHandles){
		// Builds the same props in the same order as createV20JWTFileDetails; only the details
		// class created here differs.
		OauthFileDetails detail = new OAuthJWTClientAssertionFileDetails(inKey,inProviderId,inIssuer,inSubject,accessTokenHandle);
		detail.addProp("packageName", packageName);
		detail.setAuthHeaderPrefix(ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.authorizationHeaderPrefix"));
		detail.addProp("cloudstreamsOauth.instance.url", ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.instanceURL"));
		detail.addProp("cn.keystoreAlias", ValuesEmulator.getString(connectionGroupProperties, "cn.keystoreAlias"));
		detail.addProp("cn.clientKeyAlias", ValuesEmulator.getString(connectionGroupProperties, "cn.clientKeyAlias"));
		detail.addProp("cn.truststoreAlias", ValuesEmulator.getString(connectionGroupProperties, "cn.truststoreAlias"));
		detail.setPassmanHandles(passmanHandles);
		String keystoreAlias = ValuesEmulator.getString(connectionGroupProperties, "jwt.keystoreAlias");
		String keyAlias = ValuesEmulator.getString(connectionGroupProperties, "jwt.keyAlias");
		boolean isMetaFieldsConfigured = !StringUtil.isNullEmptyOrBlankString(keystoreAlias) && !StringUtil.isNullEmptyOrBlankString(keyAlias);
		if(isMetaFieldsConfigured) {
			String customEsbService = ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.accessTokenRefreshCustomESBService");
			if(!StringUtil.isNullEmptyOrBlankString(customEsbService)) {
				detail.setRefreshRequestTypeCustomService(customEsbService);
			}else {
				detail.setRefreshRequestTypeCustomService("cloudstreams.oauth:jsonWebTokenFlow");
			}
		}
		String[] keys = ValuesEmulator.getKeys(connectionGroupProperties);
		for (String key : keys) {
			if(key.startsWith("jwt.")) {
				detail.addProp(key, ValuesEmulator.getString(connectionGroupProperties, key));
			}
		}
		String accessTokenPassManHandle = ValuesEmulator.getString(connectionGroupProperties, "oauth.accessToken");
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",
				new String[] { "Saving in memory secret value for V20JWT Client Assertion "+accessTokenPassManHandle
					});
		detail.setSecureToken(accessTokenPassManHandle, connectionDataNode.getTransientToken(accessTokenPassManHandle));
		return detail;
	}
	
	private void addV20RefreshTokenDetails(IData connectionGroupProperties, OauthFileDetails detail) {
		// Property keys are kept exactly as written, since the code reading these props looks them
		// up by the same strings.
		detail.addProp("refresh.acess.token", "true");
		String refreshTokenHandle = "com.zallador.cloudstream."+ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.refreshToken");
		detail.addProp("refresh.token", refreshTokenHandle);
		String refreshTokenPassManHandle = ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.refreshToken");
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",
				new String[] { "Saving in memory secret value for V20 "+refreshTokenPassManHandle
					});
		detail.setSecureToken(refreshTokenPassManHandle, connectionDataNode.getTransientToken(refreshTokenPassManHandle));
		// The V20 request type is read from accessTokenRefreshURLRequest and mapped through
		// getTokenRefreshRequestType, so an unrecognised label is stored as null.
		detail.addProp("refreshAccessType",
						getTokenRefreshRequestType(ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.accessTokenRefreshURLRequest")));
		detail.addProp("cloudstreamsOauth.refresh.url",
						ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.accessTokenRefreshURL"));
		detail.addProp("refreshRequestTypeCustomService",
						ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.accessTokenRefreshCustomESBService"));
		String[] keys = ValuesEmulator.getKeys(connectionGroupProperties);
		
		// Copies custom oauth_v20.cx. properties under their full keys; nothing is copied when the
		// properties have no keys.
		if(keys != null && keys.length>0) {
			for (String key : keys) {
				if (key.startsWith("oauth_v20.cx.")) {
					detail.addProp(key, ValuesEmulator.getString(connectionGroupProperties, key));
				}
			}
		}
		
	}
	
	/**
	 * Maps the display label to the enum constant's name. For example, "Body Query String" gives
	 * "POSTBODY", while null or any other label gives null.
	 */
	private String getTokenRefreshRequestType(String oauthTokenRefreshRequestType) {
		String refreshRequestType = null;
		if ("URL Query String".equals(oauthTokenRefreshRequestType)) {
			refreshRequestType = OAuthTokenRefreshRequestTypes.QUERYSTRING.name();
		} else if ("Body Query String".equals(oauthTokenRefreshRequestType)) {
			refreshRequestType = OAuthTokenRefreshRequestTypes.POSTBODY.name();
		} else if ("Custom ESB Service".equals(oauthTokenRefreshRequestType)) {
			refreshRequestType = OAuthTokenRefreshRequestTypes.ESB.name();
		}
		return refreshRequestType;
	}
	
	/**
	 * V10a keeps the token secret handle, realm and signing algorithm as props and always uses the
	 * fixed "OAuth" header prefix; unlike the other flavors it attaches no transient tokens.
	 */
	private OauthFileDetails createV10aFileDetails(String inKey,OauthVersion oauthVersion,String inProviderId,String inClientId,String inClientSecretHandle,
			String accessTokenHandle,String accessTokenSecretHandle,String realm,String signingAlgorithm,String packageName){
		OauthFileDetails detail  =new OauthFileDetails(inKey,oauthVersion,inProviderId,inClientId,inClientSecretHandle,accessTokenHandle);
		detail.addProp("packageName", packageName);
		detail.addProp("token.secret", accessTokenSecretHandle);
		detail.addProp("realm",realm);
		detail.addProp("signing.algorithm",signingAlgorithm);
		detail.setAuthHeaderPrefix("OAuth");
		return detail;
	}

	/**
	 * An explicit authType wins. Otherwise, or for an unlisted value such as "oauth_v10a", the
	 * property keys are scanned by prefix, and V10a is the default when nothing matches.
	 */
	private OauthVersion getOAuthVersion(IData connectionGroupProperties){
		OauthVersion inVersion = OauthVersion.V10a;
		String type = ValuesEmulator.getString(connectionGroupProperties,"authType");
		if(Objects.nonNull(type)) {
			if(type.equals("oauth_v20") || type.equals("oauth_v20_authorization_code")) {
				return OauthVersion.V20;
			}else if (type.equals("oauth_v20_jwt")) {
				return OauthVersion.V20_JWT;
			}else if (type.equals("oauth_v20_jwt_client_assertion")) {
				return OauthVersion.V20_JWT_CLIENT_ASSERTION;
			}else if (type.equals("oauth_v21")) {
				return OauthVersion.V21;
			}
		}

		 String[] keys = ValuesEmulator.getKeys(connectionGroupProperties);
		 // The order matters: "oauth_v20.iss" also starts with "oauth_v20", so testing the generic
		 // prefix first would classify JWT setups as V20. For example, keys "oauth_v20.iss" and
		 // "oauth_v20.sub" give V20_JWT.
		 if (Arrays.stream(keys).anyMatch(s -> s.startsWith("jwt.client.assertion"))) {
			 inVersion = OauthVersion.V20_JWT_CLIENT_ASSERTION;
		 } else if (Arrays.stream(keys).anyMatch(s -> s.startsWith("oauth_v20.iss"))) {
			 inVersion = OauthVersion.V20_JWT;
		 } else if (Arrays.stream(keys).anyMatch(s -> s.startsWith("oauth_v20"))) {
			 inVersion = OauthVersion.V20;
		 } else if (Arrays.stream(keys).anyMatch(s -> s.startsWith("oauth_v21"))) {
			 inVersion = OauthVersion.V21;
		 }
		return inVersion;
	}

	@Override
	public void write(Collection<OauthFileDetails> details) {
		
	}

}
