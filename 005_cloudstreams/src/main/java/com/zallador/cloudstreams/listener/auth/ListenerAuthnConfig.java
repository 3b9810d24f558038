/*
 * Works out how a listener authenticates against a CloudStreams connection and builds the matching
 * credentials provider. The constructor scans the connection's group properties once and stores
 * the resulting AuthnType. As a side effect it also stores, in authGroupType, the group type it
 * stopped on. getAuthnProvider later reads both to choose between a provider bound to the
 * connection and one keyed by an OAuth alias. For generic "oauth" groups the version is looked up
 * from the alias configuration named by the group's oa.alias_key field.
 */
package com.zallador.cloudstreams.listener.auth;

import com.zallador.cloudstreams.config.OauthAliasFacade;
import com.zallador.cloudstreams.config.oauth.BaseOauthAccessDetails;
import com.zallador.cloudstreams.config.oauth.OauthVersion;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.GroupField;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.oauth.OAuth10AliasAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.oauth.OAuth2AliasAuthnProvider;
import com.zallador.cloudstreams.streaming.api.config.AuthnConfig;
import com.zallador.cloudstreams.streaming.api.config.AuthnType;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

public class ListenerAuthnConfig extends AuthnConfig {

	CloudstreamConnectionDataNode connectionDataNode;
	AuthnType authnType;
	/**
	 * Written on every pass of the scan loop, so it holds the matched group's type. When nothing
	 * matched it holds the last group's type, and with no groups at all it stays null.
	 */
	String authGroupType;

	public ListenerAuthnConfig(CloudstreamConnectionDataNode connectionDataNode) throws DetailedException {

		this.connectionDataNode = connectionDataNode;

		// the authentication type comes from the first credentials or oauth group of the connection
		authnType = this.getAuthentication(connectionDataNode);
	}

	/**
	 * Returns null when no authentication group was found. For an "oauth" group the alias is read
	 * from the connection again on each call. For an oauth_v10a group the node name itself serves
	 * as the alias.
	 */
	public IAuthnProvider<?> getAuthnProvider() {

		IAuthnProvider<?> authnProvider = null;

		if (authnType == AuthnType.BASIC) {
			authnProvider = new ListenerBasicAuthnProvider(connectionDataNode);

		} else if (authnType == AuthnType.OAUTH_2) {
			authnProvider = "oauth_v20".equalsIgnoreCase(authGroupType) ? new ListenerOAuth2AliasAuthnProvider(connectionDataNode)
					: new OAuth2AliasAuthnProvider(getOAuthAlias());

		} else if (authnType == AuthnType.OAUTH_1) {
			String alias = "oauth_v10a".equalsIgnoreCase(authGroupType) ? connectionDataNode.getNodeName() : getOAuthAlias();
			authnProvider = new OAuth10AliasAuthnProvider(alias);
		}

		return authnProvider;
	}

	private String getOAuthAlias() {
		String alias = null;
		// read the OAuth alias from the connection's "oa.alias_key" field
		try {
			CloudStreamsConnectionMetadataService connectionMetadataService = new CloudStreamsConnectionMetadataService(connectionDataNode);
			GroupField connectionField = connectionMetadataService.getConnectionField("oa.alias_key");
			alias = connectionField.getValue();
		} catch (ConnectionMetadataException e) {
			// On failure this logs and rethrows as an unchecked exception.
			LISTENER_LOG_RES.logger().error("0504.0036", new Object[] { alias }, e);
			// The wrap lets a metadata failure escape getAuthnProvider, which declares no checked
			// exceptions, instead of a null alias being passed on.
			throw new IllegalStateException(e.getLocalizedMessage(), e);
		}
		return alias;
	}

	private AuthnType getAuthentication(CloudstreamConnectionDataNode connectionDataNode) throws DetailedException {

		AuthnType authnType = null;

		try {
            CloudStreamsConnectionMetadataService connectionMetadataService = new CloudStreamsConnectionMetadataService(
                    connectionDataNode);
            IData[] connectionGroups = connectionMetadataService.getConnectionGroupProperties(false, false);

            // Iterate through the connection groups until an authentication group is found
            loop: for (IData connGroup : connectionGroups) {
				authGroupType = IDataUtil.getString(connGroup.getCursor(), "groupType");
                // Groups are tested in order and the first recognised type wins; for example,
                // credentials followed by oauth_v20 gives BASIC. A group without a groupType makes
                // the String switch throw NullPointerException, which the catch below turns into a
                // DetailedException.
                switch (authGroupType) {
                case "credentials":
                    authnType = AuthnType.BASIC;
                    break loop;
                case "oauth_v20":
                    authnType = AuthnType.OAUTH_2;
                    break loop;
                case "oauth_v10a":
                    authnType = AuthnType.OAUTH_1;
                    break loop;
                case "oauth":
                    authnType = getAuthenticationType(connGroup);
                    break loop;
                default:
                    break;
				}
			}
		} catch (Exception e) {
			// Only the message is kept; the original exception is not attached as the cause.
			throw new DetailedException(e.getLocalizedMessage());
		}

		return authnType;
	}

	/**
	 * Scans the group's fields for oa.alias_key and maps that alias's configured version: V10a
	 * gives OAUTH_1 and any other version gives OAUTH_2. If several fields match, the last one
	 * wins; if none match, the result is null.
	 */
	private AuthnType getAuthenticationType(IData oauthAliasGroup) {
		AuthnType oauthType = null;
		IData[] fields = (IData[]) IDataUtil.get(oauthAliasGroup.getCursor(), "fields");

		for (IData fieldData : fields) {
			if ("oa.alias_key".equalsIgnoreCase(IDataUtil.getString(fieldData.getCursor(), "propertyKey"))) {
				String oauthAlias = IDataUtil.getString(fieldData.getCursor(), "propertyValue");

				BaseOauthAccessDetails lookupDetails = OauthAliasFacade.getManager().lookupDetails(oauthAlias);
				OauthVersion oauthVersion = lookupDetails.getOauthVersion();
				oauthType = OauthVersion.V10a.equals(oauthVersion) ? AuthnType.OAUTH_1 : AuthnType.OAUTH_2;
			}
		}
		return oauthType;
	}
}
