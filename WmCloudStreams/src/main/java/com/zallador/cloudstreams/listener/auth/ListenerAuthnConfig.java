/*
 * Chooses how a listener authenticates, based on one connection node's metadata, and builds the
 * matching provider. The constructor reads the connection groups once to set authnType. As a side
 * effect it leaves authGroupType holding the group type it stopped on, and getAuthnProvider later
 * branches on both fields. Basic credentials and the named OAuth group types get providers bound
 * to the node, while a generic "oauth" group resolves its alias through the connection field
 * oa.alias_key.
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

public class ListenerAuthnConfig extends AuthnConfig{
	
	CloudstreamConnectionDataNode connectionDataNode;
	
	AuthnType authnType;
	
	/**
	 * Holds the type of the last group that getAuthentication examined, and keeps that value after
	 * the constructor returns. When no group type matched, authnType is null and getAuthnProvider
	 * returns null.
	 */
	String authGroupType;
	
	public ListenerAuthnConfig(CloudstreamConnectionDataNode connectionDataNode) throws DetailedException {
		
		this.connectionDataNode = connectionDataNode;
		authnType = getAuthentication(connectionDataNode);
	}
	public IAuthnProvider<?> getAuthnProvider() {
		Object authnProvider = null;
		
		if(authnType == AuthnType.BASIC) {
			authnProvider = new ListenerBasicAuthnProvider(connectionDataNode);
		}
		else if(authnType == AuthnType.OAUTH_2) {
			
			// These four group types keep their OAuth 2 settings on the node itself, so the
			// node-bound provider is used. A generic "oauth" group reaches the else branch and
			// goes through its alias instead.
			if("oauth_v20".equalsIgnoreCase(authGroupType) || "oauth_v21".equalsIgnoreCase(authGroupType)
					|| "oauth_v20_authorization_code".equalsIgnoreCase(authGroupType)
					|| "oauth_v20_jwt".equalsIgnoreCase(authGroupType)) {
				authnProvider = new ListenerOAuth2AliasAuthnProvider(connectionDataNode);
			}
			else {
				authnProvider = new OAuth2AliasAuthnProvider(getOAuthAlias());
			}
			
		}
		else if(authnType ==AuthnType.OAUTH_1) {
			String oauthAlias = null; 
			// For example, group type oauth_v10a uses the node name as the alias, while a generic
			// oauth group whose alias resolved to version V10a reads oa.alias_key.
			if("oauth_v10a".equalsIgnoreCase(authGroupType)) {
				oauthAlias = connectionDataNode.getNodeName();
			}
			
			else {
				oauthAlias = getOAuthAlias();
			}
			authnProvider = new OAuth10AliasAuthnProvider(oauthAlias);
		}
			
				
		return (IAuthnProvider<?>) authnProvider;
	}
	private String getOAuthAlias() {
		String oauthAlias = null;
		try {
			final CloudStreamsConnectionMetadataService connectionMetadataService = new CloudStreamsConnectionMetadataService(
					connectionDataNode);
			final GroupField connectionField = connectionMetadataService.getConnectionField("oa.alias_key");
			oauthAlias = connectionField.getValue();
			
		} catch (ConnectionMetadataException e) {		
			// On metadata failure the error is logged and rethrown as an unchecked exception.
			LISTENER_LOG_RES.logger().error("0504.0036", new Object[] {oauthAlias},e);
			throw new IllegalStateException(e.getLocalizedMessage(), e);
		}
		return oauthAlias;
	}
	private AuthnType getAuthentication(CloudstreamConnectionDataNode connectionDataNode) throws DetailedException {
		try {
			final CloudStreamsConnectionMetadataService connectionMetadataService = new CloudStreamsConnectionMetadataService(
					connectionDataNode);
			IData[] connectionGroups = connectionMetadataService.getConnectionGroupProperties(false, false);
			// Groups are checked in order and the first recognised type decides. Groups of other
			// types are skipped, but authGroupType still holds the last one read.
			for(IData connGroup:connectionGroups) {
				
				authGroupType = IDataUtil.getString(connGroup.getCursor(),"groupType");  
				
				switch(authGroupType) {
				case "credentials":
					return AuthnType.BASIC ;
				case "oauth_v20":
				case "oauth_v21":
				case "oauth_v20_authorization_code":
				case "oauth_v20_jwt":
					 return AuthnType.OAUTH_2;					
				case "oauth_v10a":
					
					 return AuthnType.OAUTH_1;
				case "oauth":
					return getAuthenticationType(connGroup); 
						 
				 }
				 				
			}

		}catch(Exception e ) {
			// Any failure is rewrapped with only its message, including a missing groupType that
			// makes the string switch throw.
			throw  new DetailedException(e.getLocalizedMessage());
		}

		return null;
		
		
	}

	
	/**
	 * Looks up the alias named by the oa.alias_key field in the OAuth alias manager. Version V10a
	 * maps to OAUTH_1 and any other version to OAUTH_2. Returns null when no such field exists,
	 * and if several fields match, the last one wins.
	 */
	private AuthnType getAuthenticationType(IData oauthAliasGroup) {
		
		AuthnType oauthType = null;
		
		IData[] fields = (IData[]) IDataUtil.get(oauthAliasGroup.getCursor(), "fields");

		for (IData fieldData : fields) {
			
			if ("oa.alias_key".equalsIgnoreCase(IDataUtil
					.getString(fieldData.getCursor(), "propertyKey"))) {

				String oauthAlias = IDataUtil.getString(fieldData.getCursor(),
						"propertyValue");
				
				BaseOauthAccessDetails lookupDetails=OauthAliasFacade.getManager().lookupDetails(oauthAlias);
				OauthVersion oauthVersion= lookupDetails.getOauthVersion();
				
				oauthType = OauthVersion.V10a.equals(oauthVersion) ?  AuthnType.OAUTH_1: AuthnType.OAUTH_2;
			}
		}
		
		return oauthType;
	}

}
