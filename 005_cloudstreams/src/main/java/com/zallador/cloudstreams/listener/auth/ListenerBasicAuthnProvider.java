/*
 * Supplies the HTTP Authorization header for a listener whose connection uses a credentials group.
 * On every request it re-reads the values from a freshly fetched managed connection. refresh fills
 * sessionToken, cred and domainName from the backend connection's properties.
 * getAuthorizationHeader calls refresh first, then chooses between a bearer token and basic
 * credentials.
 */
package com.zallador.cloudstreams.listener.auth;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.config.oauth.RequestInfo;
import com.zallador.cloudstreams.conn.impl.HCClientConnection;
import com.zallador.cloudstreams.connection.CloudStreamsConnectionHelper;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.streaming.api.client.security.BasicAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.UsernamePasswordCredential;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.util.ServerException;

import javax.resource.ResourceException;

import org.apache.log4j.Level;

public class ListenerBasicAuthnProvider extends BasicAuthnProvider {

	CloudstreamConnectionDataNode connectionDataNode;

	/**
	 * Kept between calls, as are cred and domainName, so a failed refresh leaves the values from
	 * the last successful one in place.
	 */
	String sessionToken;

	public ListenerBasicAuthnProvider(CloudstreamConnectionDataNode connectionDataNode) {
		this.connectionDataNode = connectionDataNode;
	}

	@Override
	public void refresh() {
		CloudstreamManagedConnection connectionToUse = null;
		HCClientConnection hcClientConnection = null;

		try {
            // When the thread carries no invoke state, one is created here. It is attached to the
            // thread only if the thread is a ServerThread.
            InvokeState invokeState = InvokeState.getCurrentState();
            if (invokeState == null) {
                invokeState = InvokeState.create();
                Thread currentServerThread = Thread.currentThread();
                if (currentServerThread instanceof ServerThread) {
                    ((ServerThread) currentServerThread).setInvokeState(invokeState);
                }
            }
            // disable access checks while the connection is fetched
            invokeState.setCheckAccess(false);

			try {
				connectionToUse = CloudStreamsConnectionHelper.getConnection(connectionDataNode);
				hcClientConnection = (HCClientConnection) connectionToUse.getBackendConnection();
			} finally {
	            // re-enable access checks
	            invokeState.setCheckAccess(true);
			}

			sessionToken = (String) hcClientConnection.getProperty("cn.sessionToken");
			String username = (String) hcClientConnection.getProperty("cr.username");
			String password = (String) hcClientConnection.getProperty("cr.password");
			// A null password stays null rather than becoming an empty array; the bytes use the
			// platform default charset.
			this.cred = new UsernamePasswordCredential(username, password != null ? password.getBytes() : null);
			this.domainName = (String) hcClientConnection.getProperty("cr.securityRealm");
		}

		catch (ServerException | ResourceException e) {
			LISTENER_LOG_RES.logger().log(Level.WARN, "0504.0043", new Object[] { connectionDataNode.getNodeName(), e.getMessage() });

		} finally {
			// The managed connection is closed after every refresh attempt, successful or not, and
			// a close failure is logged with the same message code.
			if (connectionToUse != null) {
				try {
					connectionToUse.close();
				} catch (ResourceException e) {
					LISTENER_LOG_RES.logger().log(Level.WARN, "0504.0043", new Object[] { connectionDataNode.getNodeName(), e.getMessage() });
				}
			}
		}
	}

	/**
	 * A non-blank session token wins and gives "Bearer <token>". Otherwise, a non-blank username
	 * with a non-null password gives "Basic " plus the encoded username, password and realm. In
	 * any other case the result is null.
	 */
	public String getAuthorizationHeader(RequestInfo reqInfo) {
		refresh();
		String authzHeader = null;

		if (!StringUtil.isNullEmptyOrBlankString(sessionToken)) {
			authzHeader = "Bearer " + sessionToken;
		} else if (cred != null && !StringUtil.isNullEmptyOrBlankString(cred.getUsername()) && cred.getPassword() != null) {
			authzHeader = "Basic " + getBase64EncodedAuthorization(cred.getUsername(), new String(cred.getPassword()), domainName);

		}
		return authzHeader;

	}
}
