/*
 * Supplies an Authorization header for a listener connection by re-reading credentials from a
 * newly obtained managed connection on every request. getAuthorizationHeader first calls refresh.
 * refresh looks up the node by name in the current namespace and takes the session token,
 * username, password and security realm from the backend connection. It closes the managed
 * connection whenever one was obtained. A non-blank session token produces a Bearer header;
 * otherwise a username and password produce a Basic header.
 */
package com.zallador.cloudstreams.listener.auth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.config.oauth.RequestInfo;
import com.zallador.cloudstreams.conn.impl.HCClientConnection;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnectionFactory;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.streaming.api.client.security.BasicAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.UsernamePasswordCredential;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import javax.resource.ResourceException;

import org.apache.logging.log4j.Level;

public class ListenerBasicAuthnProvider extends BasicAuthnProvider {
	
	CloudstreamConnectionDataNode connectionDataNode;
	/**
	 * Holds the last token read by refresh; it stays unchanged when refresh fails before reading
	 * properties.
	 */
	String sessionToken;
	public ListenerBasicAuthnProvider(CloudstreamConnectionDataNode connectionDataNode ){
		this.connectionDataNode = connectionDataNode;
	}
	
	@Override
	public void refresh() {
		CloudstreamManagedConnection managedConnection = null;
		HCClientConnection hcClientConnection = null;
		
		try {
			managedConnection = getManagedConnection(connectionDataNode);
			 hcClientConnection = (HCClientConnection)managedConnection.getBackendConnection();
			 
			sessionToken = (String)hcClientConnection.getProperty("cn.sessionToken"); 
			String username = (String)hcClientConnection.getProperty("cr.username");
			String password = (String) hcClientConnection.getProperty("cr.password");
			// Without a password no basic credential is kept. getBytes uses the platform default charset.
			cred = password == null ? null : new UsernamePasswordCredential(username,
					password.getBytes());
			domainName = (String)hcClientConnection.getProperty("cr.securityRealm");
			
		    
		    
		} catch (ResourceException e) {
			LISTENER_LOG_RES.logger().log(Level.WARN, "0504.0043", new Object[] {connectionDataNode.getNodeName(), e.getMessage()});
			// A failed connection suspends the node and leaves sessionToken, cred and domainName
			// at their earlier values, so the header may still be built from them.
			connectionDataNode.suspendConnection(e.getLocalizedMessage());
		}
		
		finally {
			
			if (managedConnection != null) {
				try {
					managedConnection.close();
				} catch (ResourceException e) {
					LISTENER_LOG_RES.logger().log(Level.WARN, "0504.0043", new Object[] {connectionDataNode.getNodeName(), e.getMessage()});

				}
			}
			
		}
		
	}
	private CloudstreamManagedConnection getManagedConnection(final CloudstreamConnectionDataNode connectionDataNode) throws ResourceException {

		// The node is fetched again by name, so the connection comes from the node registered in
		// the namespace rather than the held reference.
		NSNode node = Namespace.current().getNode(NSName.create(connectionDataNode.getNodeName()));
		CloudstreamConnectionDataNode cloudConnectionDataNode = (CloudstreamConnectionDataNode) node;

		CloudstreamManagedConnection managedConnection = null;
		
		try {
			managedConnection = ((CloudstreamManagedConnectionFactory) cloudConnectionDataNode.getManagedConnectionFactory())
					.getConnection(null, cloudConnectionDataNode);
		} catch (ResourceException e) {
			LISTENER_LOG_RES.logger().warn("9999.9999", e.getMessage(), e);
			throw e;
		}
		return managedConnection;
	}
	
	@Override
	public String getAuthorizationHeader(final RequestInfo reqInfo) {
		refresh();
		String authzHeader = null;
		
		// For example, token abc gives "Bearer abc". With a blank token, user u and password p
		// give "Basic" plus the value getBase64EncodedAuthorization builds from them and
		// domainName. If neither applies, the result is null.
		if(!StringUtil.isNullEmptyOrBlankString(sessionToken)) {
			
			authzHeader = "Bearer " + sessionToken;
		}else if (cred != null
				&& !StringUtil.isNullEmptyOrBlankString(cred.getUsername())
				&& cred.getPassword() != null) {
			authzHeader = "Basic " + 
			getBase64EncodedAuthorization(
					cred.getUsername(),
					new String(cred.getPassword()),
					domainName);
		}
		
		return authzHeader;
	}
	

}
