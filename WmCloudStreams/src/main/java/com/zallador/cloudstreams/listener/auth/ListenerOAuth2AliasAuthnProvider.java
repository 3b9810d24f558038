/*
 * Extends the alias-based OAuth 2 provider for listener connections, using the connection node's
 * name as the alias. Each header request opens a managed connection for the node, delegates header
 * creation to the parent, and closes that connection in a finally block. A failure to obtain the
 * connection is logged and suspends the node instead of propagating.
 */
package com.zallador.cloudstreams.listener.auth;

import com.zallador.cloudstreams.config.oauth.RequestInfo;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnectionFactory;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.streaming.api.client.security.oauth.OAuth2AliasAuthnProvider;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import javax.resource.ResourceException;

import org.apache.logging.log4j.Level;

public class ListenerOAuth2AliasAuthnProvider extends OAuth2AliasAuthnProvider {
	
	CloudstreamConnectionDataNode connectionDataNode;

	ListenerOAuth2AliasAuthnProvider(CloudstreamConnectionDataNode connectionDataNode) {
		super(connectionDataNode.getNodeName());
		this.connectionDataNode = connectionDataNode;
	}

	@Override
	public String getAuthorizationHeader(final RequestInfo reqInfo) {

		CloudstreamManagedConnection managedConnection = null;
		String authorizationHeader = null;

		try {
			managedConnection = getManagedConnection(connectionDataNode);

			// The parent is called only after a managed connection was obtained; if that step
			// fails, the node is suspended and null is returned.
			authorizationHeader = super.getAuthorizationHeader(reqInfo);
		} catch (ResourceException e) {
			LISTENER_LOG_RES.logger().log(Level.WARN, "0504.0043", new Object[] { connectionDataNode.getNodeName(),
					e.getMessage() });
			connectionDataNode.suspendConnection(e.getLocalizedMessage());
		}

		finally {

			if (managedConnection != null) {
				try {
					managedConnection.close();
				} catch (ResourceException e) {
					LISTENER_LOG_RES.logger().log(Level.WARN, "0504.0043",
							new Object[] { connectionDataNode.getNodeName(), e.getMessage() });

				}
			}

		}
		return authorizationHeader;
	}

	/**
	 * Resolves the node again by name from the current namespace and asks its managed connection
	 * factory for a connection; failures are logged and rethrown to the caller.
	 */
	private CloudstreamManagedConnection getManagedConnection(final CloudstreamConnectionDataNode connectionDataNode)
			throws ResourceException {

		NSNode node = Namespace.current().getNode(NSName.create(connectionDataNode.getNodeName()));
		CloudstreamConnectionDataNode cloudConnectionDataNode = (CloudstreamConnectionDataNode) node;

		CloudstreamManagedConnection managedConnection = null;

		try {
			managedConnection = ((CloudstreamManagedConnectionFactory) cloudConnectionDataNode
					.getManagedConnectionFactory()).getConnection(null, cloudConnectionDataNode);
		} catch (ResourceException e) {
			LISTENER_LOG_RES.logger().warn("9999.9999", e.getMessage(), e);
			throw e;
		}
		return managedConnection;
	}
}
