/*
 * Produces an OAuth 2 Authorization header from the alias named after the connection node. A
 * managed connection for that node is held open while the inherited provider builds the header,
 * and it is closed afterward.
 */
package com.zallador.cloudstreams.listener.auth;

import com.zallador.cloudstreams.config.oauth.RequestInfo;
import com.zallador.cloudstreams.connection.CloudStreamsConnectionHelper;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.streaming.api.client.security.oauth.OAuth2AliasAuthnProvider;
import com.wm.util.ServerException;

import javax.resource.ResourceException;

import org.apache.log4j.Level;

public class ListenerOAuth2AliasAuthnProvider extends OAuth2AliasAuthnProvider {

	CloudstreamConnectionDataNode connectionDataNode;
	

	/**
	 * Package-private; the node name doubles as the OAuth alias passed to the parent.
	 */
	ListenerOAuth2AliasAuthnProvider(CloudstreamConnectionDataNode connectionDataNode) {
		super(connectionDataNode.getNodeName());
		this.connectionDataNode = connectionDataNode;
	}

	@Override
	public String getAuthorizationHeader(RequestInfo reqInfo) {
		String authzHeader = null;

		CloudstreamManagedConnection connectionToUse = null;

		try {
			connectionToUse = CloudStreamsConnectionHelper.getConnection(connectionDataNode);

			authzHeader = super.getAuthorizationHeader(reqInfo);

		}

		catch (ServerException | ResourceException e) {
			LISTENER_LOG_RES.logger().log(Level.WARN, "0504.0043", new Object[] { connectionDataNode.getNodeName(), e.getMessage() });

		} finally {
			if (connectionToUse != null) {
				try {
					connectionToUse.close();
				} catch (ResourceException e) {
					LISTENER_LOG_RES.logger().log(Level.WARN, "0504.0043", new Object[] { connectionDataNode.getNodeName(), e.getMessage() });
				}
			}
		}
		return authzHeader;
	}
}
