package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.config.oauth.IOauthDetailsStore;
import com.zallador.cloudstreams.config.oauth.OAuthTokenRefreshRequestTypes;
import com.zallador.cloudstreams.config.oauth.OauthFileDetails;
import com.zallador.cloudstreams.config.oauth.OauthVersion;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * This class extracts OAuth credentials from the Cloudstreams connection.
 * 
 */
public class ConnectionOAuthDetailsStore implements
		IOauthDetailsStore {

	/**
	 * Its group properties are read again on every read() call.
	 */
	CloudstreamConnectionDataNode connectionDataNode;

	/**
	 * This method creates an instance of ConnectionOAuthDetailsStore with the
	 * CloudStreams connection provided
	 * 
	 * @param connectionDataNode
	 *            CloudStreams connection
	 */
	public ConnectionOAuthDetailsStore(
			CloudstreamConnectionDataNode connectionDataNode) {
		this.connectionDataNode = connectionDataNode;
	}
	

	/**
	 * This method extracts the OAuth credentials from the provided
	 * CloudStreams connection.
	 * 
	 * @return Collection of OAuth credentials stored in the connection
	 */
	@Override
	public Collection<OauthFileDetails> read() {
		IData connConfig = connectionDataNode.getConnectionGroupProperties();
		Collection<OauthFileDetails> oauthDetailSet = new LinkedHashSet<OauthFileDetails>();
		OauthFileDetails oauthFileDetail = null;
		String inKey = connectionDataNode.getNodeName();
		// Decided before the credentials are built; getOAuthVersion returns only V10a or V20.
		OauthVersion oauthVersion = getOAuthVersion(connConfig);

		String inProviderId = connectionDataNode.getProviderName();
		String inClientId = ValuesEmulator.getString(connConfig,
				"oauth.consumerId");
		// Stored values are turned into password-manager handles by adding a prefix, e.g. "abc"
		// becomes "com.zallador.cloudstream.abc". An absent property gives the prefix followed
		// by "null".
		String inClientSecretHandle = "com.zallador.cloudstream."
				+ ValuesEmulator.getString(connConfig,
						"oauth.consumerSecret");
		String accessTokenHandle = "com.zallador.cloudstream."
				+ ValuesEmulator.getString(connConfig,
						"oauth.accessToken");
		String accessTokenSecretHandle = "com.zallador.cloudstream."
				+ ValuesEmulator.getString(connConfig,
						"oauth_v10a.accessTokenSecret");
		String packageName = connectionDataNode.getPackageName();

		if (OauthVersion.V10a.equals(oauthVersion)) {
			oauthFileDetail = createV10aFileDetails(inKey, oauthVersion,
					inProviderId, inClientId, inClientSecretHandle,
					accessTokenHandle, accessTokenSecretHandle, packageName);
		}
		if (OauthVersion.V20.equals(oauthVersion)) {
			oauthFileDetail = createV20FileDetails(connConfig, inKey, oauthVersion,
					inProviderId, inClientId, inClientSecretHandle,
					accessTokenHandle, packageName);
		}
		
		// Exactly one branch above always runs, so oauthFileDetail is non-null here.
		oauthFileDetail.setConnectionNode(true);
		// The returned set always holds exactly one entry.
		oauthDetailSet.add(oauthFileDetail);

		return oauthDetailSet;
	}

	/**
	 * This method construct V20 OAuth credential using provided keys
	 * 
	 * @param connConfig CloudStreams connection instance
	 * @param inKey connection alias
	 * @param oauthVersion OAuth version(V20)
	 * @param inProviderId provider id
	 * @param inClientId application id
	 * @param inClientSecretHandle  password manager handle for application secret 
	 * @param accessTokenHandle password manager handle for access token
	 * @param packageName package to which connection belongs
	 * @return OAuth credentials contained in the connection.
	 */
	private OauthFileDetails createV20FileDetails(IData connConfig, String inKey,
			OauthVersion oauthVersion, String inProviderId, String inClientId,
			String inClientSecretHandle, String accessTokenHandle,
			String packageName) {
		boolean refreshAccessToken = false;
		String refreshToken = null;
		refreshToken = ValuesEmulator.getString(connConfig,
				"oauth_v20.refreshAccessToken");
		// Refresh is on only when the value parses as "true", ignoring case. A missing, empty or
		// other value leaves it off.
		if (!StringUtil.isEmpty(refreshToken)) {
			refreshAccessToken = Boolean.parseBoolean(refreshToken);
		}
		OauthFileDetails oauthFileDetail = new OauthFileDetails(inKey,
				oauthVersion, inProviderId, inClientId, inClientSecretHandle,
				accessTokenHandle, refreshAccessToken);
		oauthFileDetail.addProp("packageName", packageName);
		oauthFileDetail
				.setAuthHeaderPrefix(ValuesEmulator.getString(connConfig,
						"oauth_v20.authorizationHeaderPrefix"));
		// Refresh properties are added only when refresh is on.
		if (refreshAccessToken) {
			addV20RefreshTokenDetails(connConfig, oauthFileDetail);
		}
		oauthFileDetail.addProp("cloudstreamsOauth.instance.url",
				ValuesEmulator.getString(connConfig,
						"oauth_v20.instanceURL"));
		return oauthFileDetail;
	}

	/**
	 * This method adds RefreshToken details to the OAuthFileDetails
	 * 
	 * @param connConfig
	 *            CloudStreams connection instance
	 * @param oauthFileDetail
	 *            OAuthFileDetils object
	 */
	private void addV20RefreshTokenDetails(IData connConfig,
			OauthFileDetails oauthFileDetail) {
		oauthFileDetail.addProp("refresh.acess.token", "true");
		oauthFileDetail
				.addProp(
						"refresh.token",
						"com.zallador.cloudstream."
								+ ValuesEmulator
										.getString(
												connConfig,
												"oauth_v20.refreshToken"));
		// Stores the enum name of the refresh type, or null when the label is not recognised.
		oauthFileDetail.addProp("refreshAccessType", getTokenRefreshRequestType(ValuesEmulator.getString(connConfig,
										"oauth_v20.accessTokenRefreshURLRequest")));
		oauthFileDetail.addProp("cloudstreamsOauth.refresh.url",
				ValuesEmulator.getString(connConfig,
						"oauth_v20.accessTokenRefreshURL"));
		oauthFileDetail.addProp("refreshRequestTypeCustomService",
				ValuesEmulator
						.getString(
								connConfig,
								"oauth_v20.accessTokenRefreshCustomESBService"));
	}

	/**
	 * This method returns the token refresh request type
	 * 
	 * @param oauthTokenRefreshRequestType token refresh request type
	 * @return refresh request type
	 */
	private String getTokenRefreshRequestType(
			String oauthTokenRefreshRequestType) {
		String refreshRequestType = null;
		// Labels must match exactly, including case. For example, "Body Query String" maps to
		// "POSTBODY".
		if ("URL Query String".equals(oauthTokenRefreshRequestType)) {
			refreshRequestType = OAuthTokenRefreshRequestTypes.QUERYSTRING
					.name();
		} else if ("Body Query String".equals(oauthTokenRefreshRequestType)) {
			refreshRequestType = OAuthTokenRefreshRequestTypes.POSTBODY.name();
		} else if ("Custom ESB Service".equals(oauthTokenRefreshRequestType)) {
			refreshRequestType = OAuthTokenRefreshRequestTypes.ESB.name();
		}
		return refreshRequestType;
	}

	/**
	 * This method constructs V10a OAuth credentials
	 * 
	 * @param inKey
	 *            connection alias
	 * @param oauthVersion
	 *            OAuth version V10a
	 * @param inProviderId
	 *            provider id
	 * @param inClientId
	 *            client id
	 * @param inClientSecretHandle
	 *            client secret PM handle
	 * @param accessTokenHandle
	 *            access token PM handle
	 * @param accessTokenSecretHandle
	 *            token secret PM handle
	 * @param packageName
	 *            Package to which connection belongs
	 * @return OAuthFileDetail object
	 */
	private OauthFileDetails createV10aFileDetails(String inKey,
			OauthVersion oauthVersion, String inProviderId, String inClientId,
			String inClientSecretHandle, String accessTokenHandle,
			String accessTokenSecretHandle, String packageName) {
		OauthFileDetails oauthFileDetail = new OauthFileDetails(inKey,
				oauthVersion, inProviderId, inClientId, inClientSecretHandle,
				accessTokenHandle);
		oauthFileDetail.addProp("packageName", packageName);
		oauthFileDetail.addProp("token.secret", accessTokenSecretHandle);
		// V10a always uses the prefix "OAuth"; V20 reads its prefix from the connection.
		oauthFileDetail.setAuthHeaderPrefix("OAuth");
		return oauthFileDetail;
	}

	/**
	 * This method tells which version of OAuth is used for provided connection
	 * 
	 * @param connConfig
	 *            CloudStreams connection instance
	 * @return OAuthVersion
	 */
	private OauthVersion getOAuthVersion(IData connConfig) {
		// Defaults to V10a. V20 is chosen when authType is "oauth_v20", or when any key starts
		// with "oauth_v20", e.g. "oauth_v20.instanceURL". An empty configuration stays V10a.
		OauthVersion oauthVersion = OauthVersion.V10a;
		String type = ValuesEmulator.getString(connConfig,
				"authType");
		if ((type != null) && type.equals("oauth_v20")) {
			oauthVersion = OauthVersion.V20;
		} else {
			String[] keys = ValuesEmulator.getKeys(connConfig);
			if (keys != null && keys.length > 0) {
				for (String key : keys) {
					if (key.startsWith("oauth_v20")) {
						oauthVersion = OauthVersion.V20;
						break;
					}
				}
			} 
		}
		return oauthVersion;
	}

	/**
	 * No implementation required
	 */
	@Override
	public void write(Collection<OauthFileDetails> oauthDetailSet) {
	}
}
