/*
 * Builds and runs the JCA managed-connection factory for one connection node, keyed by the node
 * name. initialize() resolves the node, builds its metadata service and registers a connection
 * configuration with a lower-layer connection manager. It also registers an OAuth details store
 * and picks a session manager from the node's timeout type. createConnectionPool() then configures
 * the pool. getConnection() and refreshConnectionIfRequired() check that session before handing
 * out a connection, and refresh OAuth alias tokens when it has expired. Refreshed tokens are
 * written into the backend connection, the node and the lower-layer configuration. initialize()
 * must run before any method that touches the pool or the lower-layer manager, because those
 * fields stay null until it does.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.config.OauthAliasFacade;
import com.zallador.cloudstreams.config.oauth.BaseOauthAccessDetails;
import com.zallador.cloudstreams.config.oauth.OAuthV20JWTAccessDetails;
import com.zallador.cloudstreams.config.oauth.OAuthV20JWTClientAssertionAccessDetails;
import com.zallador.cloudstreams.config.oauth.OauthV20AccessDetails;
import com.zallador.cloudstreams.config.oauth.OauthV21AccessDetails;
import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.IConfigurationManager;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.conn.api.IConnectionManagerFactory;
import com.zallador.cloudstreams.conn.impl.ConnectionFieldConstants;
import com.zallador.cloudstreams.conn.impl.auth.AuthSchemeType;
import com.zallador.cloudstreams.conn.impl.auth.oauth.OAuthAliasHelperFactory;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.ConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.ConnectionNodeType;
import com.zallador.cloudstreams.ns.ConnectionOAuthDetailsStore;
import com.zallador.cloudstreams.ns.ConnectionRuntimeState;
import com.zallador.cloudstreams.streaming.api.client.security.external.ExternalAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.oauth.OAuth2AliasAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.oauth.TokenCredential;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.util.IDataMap;
import com.webmethods.sc.WmSecureString;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.jca.ConnectionManagerProperties;
import com.wm.app.b2b.server.jca.LogDescriptor;
import com.wm.app.b2b.server.jca.WmConnectionManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * Implements the JCA factory contract plus logging and constant interfaces; the CM_*, HC_* and
 * other unqualified constants used below come from ConnectionConstants and
 * ConnectionFieldConstants.
 */
@SuppressWarnings("rawtypes")
public class CloudstreamManagedConnectionFactory implements ManagedConnectionFactory, LogDescriptor, ConnectionConstants,
	ConnectionFieldConstants {

    /**
     * Needed because ManagedConnectionFactory extends Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set by the container through setLogWriter and returned by getLogWriter; nothing else in this
     * class writes to it.
     */
    protected PrintWriter logWriter = null;
    /**
     * The connection alias. It keys the lower-layer configuration instance, the OAuth store
     * registration and the loggable names of created connections.
     */
    private String _nodeName = null;

    /**
     * Assigned only in initializeSessionManager. It therefore stays null for dynamic nodes and for
     * nodes with externalized sessions, and getPoolProperties then falls back to a non-poolable
     * pool.
     */
    private IData connectionManagerProperties = null;

    /**
     * Suffix for connection log names: the first connection is named "alias(1)", the next
     * "alias(2)", and so on.
     */
    private int _nextConnectionId = 1;

    // Property added to support Session management.
    private CloudStreamsSessionManager sessionManager = null;

    /**
     * Pool manager obtained at the start of initialize; destroyConnectionPool and resetSession act
     * on it.
     */
    protected WmConnectionManager _jcaConnectionManager = null;

    /**
     * Obtained in initialize from the configured factory bean. It holds this node's configuration
     * instance and supplies the backend client connections.
     */
    private IConnectionManager lowerLayerConnManager = null;

    /**
     * Package-private so other classes in this package can read it directly; it is built from the
     * data node in initialize.
     */
    CloudStreamsConnectionMetadataService connectionMetadataService = null;

    /**
     * Either passed to the constructor or looked up by node name in initialize or
     * destroyConnectionPool.
     */
    private CloudstreamConnectionDataNode connectionDataNode;

    /**
     * Becomes true as soon as destroyConnectionPool starts, and nothing in this class sets it back
     * to false.
     */
    private boolean destroyPool = false;

    boolean isDestroyPool() {
	return destroyPool;
    }

    public IConnectionManager getBackEndConnManager() {
	return this.lowerLayerConnManager;
    }

    public CloudStreamsConnectionMetadataService getConnectionMetadataService() {

	return this.connectionMetadataService;
    }

    public WmConnectionManager getISConnectionManager() {

	return this._jcaConnectionManager;
    }

    /**
     * Post-increment, so the caller gets the current value and the next caller gets one more.
     */
    private int getNextConnectionID() {
	return _nextConnectionId++;
    }

    public String getLoggableName() {
	return getNodeName();
    }

    public final String getNodeName() {
	return _nodeName;
    }

    /**
     * Only the name is stored here; the data node is looked up by this name later.
     */
    public CloudstreamManagedConnectionFactory(String connectionAlias) {
	_nodeName = connectionAlias;
    }

    public CloudstreamManagedConnectionFactory(CloudstreamConnectionDataNode cloudstreamConnectionDataNode) {
	this.connectionDataNode = cloudstreamConnectionDataNode;
	this._nodeName = cloudstreamConnectionDataNode.getNodeName();
    }

    /**
     * The order matters. The pool manager is fetched first so the catch block can shut it down.
     * The metadata service must exist before the configuration is built from it. The configuration
     * is registered before the OAuth store so later lookups by node name find it.
     */
    private void initialize() throws DetailedException {

	// Assigned before the try so destroyConnectionPool in the catch has a pool manager to shut
	// down.
	this._jcaConnectionManager = (WmConnectionManager) WmConnectionManager.getInstance(false);

	try {
	    if (this.connectionDataNode == null) {
		this.connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(this._nodeName);
	    }
	    this.connectionMetadataService = new CloudStreamsConnectionMetadataService(this.connectionDataNode);

	    this.lowerLayerConnManager = getConnectionManagerHandle();
	    IConnectionConfiguration config = ConnectionConfigurationBuilder.getConnectionConfiguration(this.connectionMetadataService,
		    this.connectionDataNode);
	    // Registration makes the configuration retrievable by node name;
	    // updateTokensInLowerLayerConnManager and retrieveTransientSecureToken look it up that
	    // way.
	    this.lowerLayerConnManager.getConfigManager().registerConfigurationInstance(config);
	    registerConnectionOAuthDetails(this.connectionDataNode);

	    // Dynamic nodes get no session manager. Externalized nodes get none either; their tokens
	    // come from handleExternalizedSession instead.
	    if (!this.connectionDataNode.getConnectionNodeType().equals(ConnectionNodeType.dynamic)) {
		if (!ExternalAuthConnectionHelper.isSessionManagementExternalized(this.connectionDataNode)) {
		    initializeSessionManager(this.connectionDataNode);
		} else {
		    ICloudStreamsLogger.sessionManagementLogger.info("0105.0054",
			    "Session is externalized for the connection node " + _nodeName);
		}
	    }

	} catch (Throwable t) {

	    // Any failure, including an Error, tears down the pool and registrations before the
	    // wrapped exception is thrown, with the original throwable kept as its cause.
	    destroyConnectionPool();
	    throw new DetailedException(
		    ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0029", new String[] { getNodeName() }).getMessage(),
		    t);

	}

    }

    /**
     * Runs only when the node has OAuth details. It is called again after each token refresh so
     * the store is rebuilt from the node's updated state.
     */
    private void registerConnectionOAuthDetails(CloudstreamConnectionDataNode connectionDataNode) {
	if (connectionDataNode.oauthDetailsConfigured())
	    OauthAliasFacade.getManager().registerStore(this._nodeName, new ConnectionOAuthDetailsStore(connectionDataNode));
    }

    /**
     * Removes the store registered under the same node name by registerConnectionOAuthDetails.
     */
    private void unregisterConnectionOAuthDetails(CloudstreamConnectionDataNode connectionDataNode) {
	if (connectionDataNode.oauthDetailsConfigured())
	    OauthAliasFacade.getManager().unregisterStore(getNodeName());
    }

    /**
     * Rejects two combinations before choosing a manager: a refresh token without session
     * management, and session management with OAuth details but no refresh token. In both cases
     * the pool is destroyed and the exception rethrown. A timeout type that matches none of the
     * three constants leaves sessionManager null, so connections are then returned without session
     * checks.
     */
    private void initializeSessionManager(CloudstreamConnectionDataNode connectionDataNode) throws DetailedException {
	this.connectionManagerProperties = connectionDataNode.getConnectionManagerProperties();
	// Read before validation, but used only to choose the manager when session management is
	// enabled.
	String timeoutType = (String) ValuesEmulator.get(this.connectionManagerProperties, CM_SESSION_MGMT_TIMEOUT_TYPE);
	boolean sessionManagementEnabled = connectionDataNode.isSessionManagementEnabled();
	ICloudStreamsLogger.connectionLogger.trace("0502.0212", timeoutType);

	try {
	    if (connectionDataNode.isOauthRefreshTokenConfigured() && !sessionManagementEnabled) {
		throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0225").getMessage());
	    }

	    if (connectionDataNode.oauthDetailsConfigured() && sessionManagementEnabled
		    && (!connectionDataNode.isOauthRefreshTokenConfigured())) {
		// JWT nodes whose scheme is exactly "oauth_v20_jwt" get their own message; every other
		// case in this block gets the generic one.
		if (connectionDataNode.isJWTOAuthConnnection() && "oauth_v20_jwt".equals(connectionDataNode.getAuthenticationScheme())) {
		    throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0230").getMessage());

		}
		throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0226").getMessage());
	    }

	} catch (DetailedException de) {
	    destroyConnectionPool();
	    throw de;
	}

	if (sessionManagementEnabled) {

	    // Fixed, idle and auto are the only recognised types. Auto also changes how getConnection
	    // sets the expiry after a token refresh.
	    if (timeoutType.equals(CM_SESSION_MGMT_TIMEOUT_TYPE_FIXED)) {
		this.sessionManager = new CloudStreamsFixedSessionManager();
	    } else if (timeoutType.equals(CM_SESSION_MGMT_TIMEOUT_TYPE_IDLE)) {
		this.sessionManager = new CloudStreamsIdleSessionManager();
	    } else if (timeoutType.equals(CM_SESSION_MGMT_TIMEOUT_TYPE_AUTO)) {
		this.sessionManager = new CloudStreamsAutoSessionManager();
	    }
	}
	// A null manager is only traced, not treated as an error.
	if (sessionManager == null) {
	    ICloudStreamsLogger.connectionLogger.trace("0502.0213");
	}
    }

    @Override
    public Object createConnectionFactory() throws ResourceException {
	// Always throws: this factory does not support use without a container connection manager.
	throw new ConnectorException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0116").getMessage());
    }

    @Override
    public Object createConnectionFactory(ConnectionManager mgr) throws ResourceException {
	// The factory object itself serves as the connection factory; the passed manager is not used.
	return this;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
	logWriter = out;
    }

    @Override
    public PrintWriter getLogWriter() {
	return logWriter;
    }

    /**
     * Called by the pool when it needs a new connection. The connection is named "alias(n)" and is
     * initialized only when it reports that it needs it.
     */
    @Override
    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cxRequestInfo)
	    throws ResourceException {

	CloudstreamManagedConnection connection = createManagedConnectionObject(subject, cxRequestInfo);

	connection.setLoggableName(getLoggableName() + "(" + getNextConnectionID() + ")");
	if (connection.initializationRequired()) {
	    connection.initializeConnection(subject, cxRequestInfo);
	}

	return connection;
    }

    /**
     * Relies on lowerLayerConnManager, so initialize must have run first; subject and request info
     * are not used in building the object.
     */
    public CloudstreamManagedConnection createManagedConnectionObject(Subject subject, ConnectionRequestInfo cxRequestInfo)
	    throws ResourceException {

	CloudstreamManagedConnection mc = new CloudstreamManagedConnection();

	mc.setFactory(this);
	mc.setBackendConnection(this.lowerLayerConnManager.getClientConnection(getNodeName()));

	return mc;

    }

    /**
     * Same as createManagedConnection but never calls initializeConnection; testConnection uses it
     * for dynamic nodes that are tested outside the pool.
     */
    public CloudstreamManagedConnection createManagedConnectionForTest(Subject subject, ConnectionRequestInfo cxRequestInfo)
	    throws ResourceException {
	CloudstreamManagedConnection connection = createManagedConnectionObject(subject, cxRequestInfo);

	connection.setLoggableName(getLoggableName() + "(" + getNextConnectionID() + ")");

	return connection;

    }

    /**
     * Dynamic nodes are initialized on each test and get a connection built outside the pool,
     * which is destroyed afterwards. Other nodes borrow a connection through getConnection,
     * including any session refresh, and close it back. Any failure is wrapped in
     * DetailedException, while cleanup failures are only logged.
     */
    public void testConnection() throws DetailedException {
	CloudstreamManagedConnection test_conn = null;
	try {
	    if (this.connectionDataNode.getConnectionNodeType().equals(ConnectionNodeType.dynamic)) {
		initialize();
		test_conn = createManagedConnectionForTest(null, null);
		test_conn.testConnection(true);
	    } else {
		test_conn = getConnection(null, connectionDataNode);
		test_conn.testConnection(false);
	    }

	} catch (Throwable t) {
	    throw new DetailedException(t);
	} finally {
	    if (test_conn != null) {
		// Recomputed here so cleanup matches how the connection was obtained: destroy for a
		// connection outside the pool, close for a pooled one.
		boolean isDynamicConn = this.connectionDataNode.getConnectionNodeType().equals(ConnectionNodeType.dynamic);

		if (isDynamicConn) {
		    try {
			test_conn.destroy();
		    } catch (ResourceException e) {
			ICloudStreamsLogger.connectionLogger.error("0502.0229",
				new String[] { "Error while Testing a connection : Thread Id [" + Thread.currentThread().getId()
					+ "] with thread hash code [" + Thread.currentThread().hashCode()
					+ "] : Got ResourceException while destroying the Dynamic connection object : "
					+ test_conn.hashCode() });
		    }
		}

		else {
		    try {
			test_conn.close();
		    } catch (ResourceException e) {
			ICloudStreamsLogger.connectionLogger.error("0502.0229",
				new String[] { "Error while Testing a connection : Thread Id [" + Thread.currentThread().getId()
					+ "] with thread hash code [" + Thread.currentThread().hashCode()
					+ "] : Got ResourceException while releasing the connection object : "
					+ test_conn.hashCode() + " for connection alias : "
					+ this.connectionDataNode.getNSName().getFullName() });
		    }
		}
	    }
	}

    }

    /**
     * Looks up the bean "clientConnectionFactoryManager" and throws when it is missing. The
     * manager alias is a constant, so the manager requested does not depend on the node.
     */
    private IConnectionManager getConnectionManagerHandle() throws ConnectionMetadataException, DetailedException {

	IConnectionManagerFactory cmFact = (IConnectionManagerFactory) ConfigUtil.getInstance()
		.getBean("clientConnectionFactoryManager");
	if (cmFact == null) {
	    throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0031",
		    new String[] { this.getNodeName() }).getMessage());
	}

	IConnectionManager connectionManager = cmFact.getConnectionManager(HC_HTTP_CLIENT_FACTORY_ALIAS);

	ICloudStreamsLogger.connectionLogger.trace("0502.0109", new String[] { this.getNodeName() });

	return connectionManager;
    }

    // No connection request info is used
    public ConnectionRequestInfo getConnectionRequestInfo(ConnectionSpec spec) {
	// The null result is what allocateConnection and matchManagedConnections receive as request
	// info.
	return null;
    }

    /**
     * Returns the first CloudstreamManagedConnection in the set whose connectionMatches accepts
     * the subject and request info. Other object types are skipped, and a null set or no match
     * returns null, which under JCA makes the pool create a new connection.
     */
    @Override
    public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo cxRequestInfo) {
	if (connectionSet != null) {
	    Iterator iterator = connectionSet.iterator();

	    if (iterator != null) {
		while (iterator.hasNext()) {
		    Object managedConnection = iterator.next();
		    if (managedConnection instanceof CloudstreamManagedConnection) {
			CloudstreamManagedConnection csManagedConnection = (CloudstreamManagedConnection) managedConnection;
			if (csManagedConnection.connectionMatches(subject, cxRequestInfo)) {
			    return csManagedConnection;
			}
		    }
		}
	    }
	}
	return null;
    }

    /**
     * Synchronized so that the session check, pool reset and token refresh run one at a time per
     * factory. There are three outcomes: with a session manager the session is checked and
     * possibly refreshed; with an externalized session the external token is applied; otherwise
     * the pooled connection is returned as is.
     */
    public synchronized CloudstreamManagedConnection getConnection(ConnectionSpec connectionSpec,
	    CloudstreamConnectionDataNode cloudConnectionDataNode) throws ResourceException {
	CloudstreamManagedConnection retCon = null;
	// A connection is allocated before the session check, so this call always draws from the pool,
	// even when the session later proves expired and another connection is returned instead.
	CloudstreamManagedConnection mc = (CloudstreamManagedConnection) _jcaConnectionManager.allocateConnection(this,
		getConnectionRequestInfo(connectionSpec));
	if (this.sessionManager != null) {

	    if (!this.sessionManager.isSessionValid()) {

		ICloudStreamsLogger.sessionManagementLogger.info("0105.0054",
			"Session is expired, resetting session for the connection node " + cloudConnectionDataNode.getNodeName());
		// again request connection, this will result in creating a new
		// managed connection
		CloudstreamManagedConnection refreshedConn = resetSession(connectionSpec);
		retCon =refreshedConn;
		// A null alias takes the non-alias branch below, which only renews the session time and
		// marks the node active.
		String oauthAlias = cloudConnectionDataNode.getOAuthAlias();

		if (oauthAlias != null) {
		    /* This is for alias based oauth connection */
		    OAuthAliasHelperFactory oFactory = new OAuthAliasHelperFactory(oauthAlias);
		    AuthSchemeType authSchemeType = oFactory.getAuthSchemeType();
		    // Only OAuth 2.0 and 2.1 alias schemes are refreshed; for other schemes the reset
		    // connection is returned without touching the session time.
		    if (authSchemeType == AuthSchemeType.oauth2_0 || authSchemeType == AuthSchemeType.oauth2_1) {
			OAuth2AliasAuthnProvider oAuth2AliasAuthnProvider = new OAuth2AliasAuthnProvider(oauthAlias);
			/*
			 * force session to be resettable on a refresh failure;
			 * we will change later if we succeed
			 */
			this.sessionManager.updateSessionTime(true);
			/* Refresh Access Token */
			oAuth2AliasAuthnProvider.refresh();
			String errorMessage = oAuth2AliasAuthnProvider.getErrorMessage();
			// Only in auto mode, and only when the first refresh succeeded and reported an expiry,
			// is the token refreshed again if it is close to expiring.
			if ((errorMessage == null || errorMessage.isEmpty()) && oAuth2AliasAuthnProvider.getExpiresTime() != null
				&& sessionManager instanceof CloudStreamsAutoSessionManager) {
			    handleAutoRefresh(oAuth2AliasAuthnProvider);
			}

			// Transient tokens are copied into the node only after a successful refresh.
			if (Objects.isNull(errorMessage) || errorMessage.isEmpty()) {
			    refreshTransientTokens(oAuth2AliasAuthnProvider);
			}

			// An error suspends the node; success reactivates a node that was suspended.
			transitConnectionState(cloudConnectionDataNode, errorMessage);

			// Looked up even after an error, so the connection receives whatever tokens the alias
			// store currently holds.
			BaseOauthAccessDetails lookupDetails = OauthAliasFacade.getManager().lookupDetails(oauthAlias);
			updateTokensInContext(retCon, oauthAlias, lookupDetails);

			// In auto mode the expiry comes from the provider in seconds; for example, 3600
			// becomes 3,600,000 ms. Without a provider expiry, the configured timeout is read in
			// minutes: "30" becomes 1,800,000 ms, and a missing or "0" value gives 900000 ms,
			// which is 15 minutes. Non-auto modes keep the time set by updateSessionTime(true).
			if (StringUtil.isNullEmptyOrBlankString(errorMessage)) {
			    if (this.sessionManager instanceof CloudStreamsAutoSessionManager) {
				Long expiresTime = oAuth2AliasAuthnProvider.getExpiresTime();
				if (expiresTime == null) {
				    Object sessionExpiry = ValuesEmulator.get(this.connectionManagerProperties, CM_SESSION_MGMT_TIMEOUT);
				    if (sessionExpiry != null && !"0".equals(sessionExpiry.toString())) {
					// The stored value must be a numeric String; a non-String value fails the
					// cast, and non-numeric text throws NumberFormatException.
					long sessionMinuteValid = new Long((String) sessionExpiry);
					this.sessionManager.setSessionExpiryTime(sessionMinuteValid * 60 * 1000);
				    } else {
					this.sessionManager.setSessionExpiryTime(900000L);
				    }
				}

				else
				    this.sessionManager.setSessionExpiryTime(expiresTime * 1000);
			    }

			    ICloudStreamsLogger.sessionManagementLogger.info("0105.0054",
				    "Successfully refreshed the Access Token for the connection \""
					    + cloudConnectionDataNode.getNodeName() + "\" and will be valid for "
					    + this.sessionManager.getSessionExpiryTime());

			} else {
			    /*
			     * error is present: expire the session unless in
			     * auto mode
			     */
			    if (!(this.sessionManager instanceof CloudStreamsAutoSessionManager))
				this.sessionManager.setSessionExpiryTime(0);
			}

		    }
		}

		else {
		    // Without an alias there is no token to refresh, so only the session time is renewed
		    // before the node's state is updated with no error.
		    this.sessionManager.updateSessionTime(true);
		    ICloudStreamsLogger.sessionManagementLogger.info("0105.0054",
			    "Successfully refreshed the Access Token for the connection \""
				    + cloudConnectionDataNode.getNodeName() + "\" and will be valid for "
				    + this.sessionManager.getSessionExpiryTime());
		    transitConnectionState(cloudConnectionDataNode, null);

		}

	    } else {
		// The session is still valid, so the pooled connection is returned and the session time is
		// updated with false instead of true.
		this.sessionManager.updateSessionTime(false);
		retCon =  mc;
		ICloudStreamsLogger.sessionManagementLogger.info("0105.0054",
			"Detected the session as alive for the connection \"" + cloudConnectionDataNode.getNodeName()
				+ "\" and will be expired in " + this.sessionManager.getSessionExpiryTime());
	    }

	} 
	else  if (ExternalAuthConnectionHelper.isSessionManagementExternalized(cloudConnectionDataNode)) {
	    // Externalized sessions have no session manager; the external provider's token is written
	    // into the connection that was just allocated.
	    handleExternalizedSession(cloudConnectionDataNode, mc);
	    retCon = mc;
	}
	else
	{
	  
	    // With neither a session manager nor an externalized session, the pooled connection is
	    // returned unchanged.
	    retCon = mc;
	
	}

	return retCon;

    }

    /**
     * Does nothing when the node has no OAuth alias, and throws when no external provider is
     * found. Only OAuth 2.0 and 2.1 schemes read a credential. An error is logged as a warning
     * after the node state is updated. A non-null token goes to the node's transient token, the
     * backend connection and the lower-layer configuration, and then the OAuth store is
     * re-registered.
     */
    private void handleExternalizedSession(CloudstreamConnectionDataNode cloudConnectionDataNode, CloudstreamManagedConnection mc)
	    throws DetailedException {
	String oauthAlias = cloudConnectionDataNode.getOAuthAlias();

	if (oauthAlias != null) {
	    OAuthAliasHelperFactory oFactory = new OAuthAliasHelperFactory(oauthAlias);
	    AuthSchemeType authSchemeType = oFactory.getAuthSchemeType();
	    ExternalAuthnProvider authnProvider = ExternalAuthConnectionHelper
		    .getExternalAuthnProviderForConnection(cloudConnectionDataNode);
	    if (!Objects.nonNull(authnProvider)) {
		throw new DetailedException("NUll ExternalAuthnProvider received for connection " + this._nodeName);
	    }
	    ICloudStreamsLogger.sessionManagementLogger
		    .debug("0105.0054", "The auth provider used is " + authnProvider.getClass().getName()
			    + " for connection " + this._nodeName);
	    if (authSchemeType == AuthSchemeType.oauth2_0 || authSchemeType == AuthSchemeType.oauth2_1) {
		// The cast assumes the provider returns a TokenCredential for OAuth 2.x schemes; any other
		// credential type fails with ClassCastException.
		TokenCredential credential = (TokenCredential) authnProvider.getCredential();
		String errorMessage = authnProvider.getErrorMessage();
		transitConnectionState(cloudConnectionDataNode, errorMessage);
		// error occurred or no token was returned -> only log a warning
		if (errorMessage != null && !errorMessage.isBlank()) {
		    ICloudStreamsLogger.sessionManagementLogger.warn("0105.0054",
			    "The auth provider returned error '" + errorMessage + "' for connection " + this._nodeName);
		} else if (Objects.nonNull(credential.getToken())) {
		    // The handle under which the node stores the transient access token comes from the
		    // connection group property "oauth.accessToken".
		    String accessTokenPassManHandle = ValuesEmulator
			    .getString(this.connectionDataNode.getConnectionGroupProperties(), "oauth.accessToken");
		    this.connectionDataNode.updateTransientToken(accessTokenPassManHandle,
			    new WmSecureString(credential.getToken()));
		    mc.getBackendConnection().setProperty("oauth.accessToken", credential.getToken());
		    updateTokensInLowerLayerConnManager(cloudConnectionDataNode.getNodeName(), "oauth.accessToken",
			    credential.getToken());

		    registerConnectionOAuthDetails(this.connectionDataNode);
		} else {
		    ICloudStreamsLogger.sessionManagementLogger.warn("0105.0054",
			    "External auth provider returned null token for connection " + this._nodeName);
		}
	    }
	}
    }

    /**
     * Copies each handle and value from the provider's transient token map into the node, then
     * re-registers the OAuth store. An empty map results in the re-registration alone.
     */
    private void refreshTransientTokens(OAuth2AliasAuthnProvider oAuth2AliasAuthnProvider) {
	@SuppressWarnings("rawtypes")
	Set<String> keySet = oAuth2AliasAuthnProvider.getTransientTokens().keySet();
	for (String handle : keySet) {
	    this.connectionDataNode.updateTransientToken(handle,
		    oAuth2AliasAuthnProvider.getTransientTokens().get(handle));
	}
	registerConnectionOAuthDetails(this.connectionDataNode);
    }

    /**
     * A non-blank error always suspends the node with that message. With no error, only a node in
     * SUSPEND state is reactivated; nodes in any other state are left as they are.
     */
    private static void transitConnectionState(CloudstreamConnectionDataNode cloudConnectionDataNode, String errorMessage) {
	if (!StringUtil.isNullEmptyOrBlankString(errorMessage)) {
	    ICloudStreamsLogger.connectionLogger.trace("0502.0229",
		    "Inside transitConnectionState. Got some error message while refreshing token. Transitioning to Suspend state");
	    cloudConnectionDataNode.suspendConnection(errorMessage);
	} else {
	    ConnectionRuntimeState.State state = cloudConnectionDataNode.getRuntimeState().getState();
	    if (state == ConnectionRuntimeState.State.SUSPEND) {// earlier in
								// suspend
		// state, now refresh was
		// successful. lets make
		// it active
		ICloudStreamsLogger.connectionLogger.trace("0502.0229",
			"Inside transitConnectionState. No error message found and current state is suspend. Transitioning to Active state");
		String message = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0535").getMessage();
		cloudConnectionDataNode.activateConnection(message);
	    }
	}
    }

    private void handleAutoRefresh(OAuth2AliasAuthnProvider oAuth2AliasAuthnProvider) {
	// Keeps refreshing every 2 seconds while the provider reports 20 seconds or less left, and
	// stops when the expiry rises above 20, becomes null, or 20 seconds have passed. The caller
	// holds this factory's lock the whole time. An interrupt is logged and ends the loop.
	long deadline = System.currentTimeMillis() + 20L * 1000;
	// Expiry is compared in seconds. With a 20-second deadline and a 2-second sleep per pass, the
	// loop refreshes about ten times at most. The refresh's error message is not read inside the
	// loop.
	while (oAuth2AliasAuthnProvider.getExpiresTime() != null && oAuth2AliasAuthnProvider.getExpiresTime() <= 20L
		&& System.currentTimeMillis() < deadline) {
	    try {
		/*
		 * The access token is about to expire: wait briefly, then
		 * refresh it
		 */
		Thread.sleep(2000L);
		ICloudStreamsLogger.connectionLogger.trace("0502.0229",
			"Token will expire in less than " + oAuth2AliasAuthnProvider.getExpiresTime()
				+ " seconds. The token will be refreshed and a new token will be returned.");
		// After this refresh, the loop condition re-reads the expiry; a fresh expiry of 3600, for
		// example, ends the loop.
		oAuth2AliasAuthnProvider.refresh();

	    } catch (InterruptedException e) {
		ICloudStreamsLogger.connectionLogger.debug("0502.0229",
			"Error while refreshing access token in auto mode. Actual error is " + e.getLocalizedMessage());
		ServerAPI.logError(e);
		// Restores the interrupt flag that Thread.sleep cleared, so callers can still see the
		// interrupt.
		Thread.currentThread().interrupt();
		break;
	    }
	}
    }

    /**
     * Follows the same refresh rules as getConnection but starts from a connection the caller
     * already holds. If the session is valid, mc is returned unchanged. If it has expired, the
     * pool is reset and a newly allocated connection is returned in place of mc.
     */
    public synchronized CloudstreamManagedConnection refreshConnectionIfRequired(CloudstreamManagedConnection mc,
	    ConnectionSpec connectionSpec, CloudstreamConnectionDataNode cloudConnectionDataNode) throws ResourceException {
	CloudstreamManagedConnection retCon = null;
	if (this.sessionManager != null) {

	    if (!this.sessionManager.isSessionValid()) {
		// again request connection, this will result in creating a new
		// managed connection
		CloudstreamManagedConnection refreshedConn = resetSession(connectionSpec);
		retCon =  refreshedConn;
		ICloudStreamsLogger.sessionManagementLogger.trace("0105.0054",
			"Session is expired, reset to a new connection for the connection node "
				+ cloudConnectionDataNode.getNodeName());
		String oauthAlias = cloudConnectionDataNode.getOAuthAlias();

		if (oauthAlias != null) {
		    ICloudStreamsLogger.sessionManagementLogger.info("0105.0054",
			    "Session is expired for the connection \"" + oauthAlias + "\", resetting to a new connection ...");
		    OAuthAliasHelperFactory oFactory = new OAuthAliasHelperFactory(oauthAlias);
		    AuthSchemeType authSchemeType = oFactory.getAuthSchemeType();
		    // As in getConnection, schemes other than OAuth 2.0 and 2.1 return the reset
		    // connection without a token refresh or a session-time update.
		    if (authSchemeType == AuthSchemeType.oauth2_0 || authSchemeType == AuthSchemeType.oauth2_1) {
			OAuth2AliasAuthnProvider oAuth2AliasAuthnProvider = new OAuth2AliasAuthnProvider(oauthAlias);
			// if refresh fails then reset the session, it will be
			// overwritten if it succeeds
			this.sessionManager.updateSessionTime(true);
			// Refresh Access Token
			oAuth2AliasAuthnProvider.refresh();
			String errorMessage = oAuth2AliasAuthnProvider.getErrorMessage();
			if ((errorMessage == null || errorMessage.isEmpty()) && oAuth2AliasAuthnProvider.getExpiresTime() != null
				&& sessionManager instanceof CloudStreamsAutoSessionManager) {
			    handleAutoRefresh(oAuth2AliasAuthnProvider);
			}

			if (Objects.isNull(errorMessage) || errorMessage.isEmpty()) {
			    refreshTransientTokens(oAuth2AliasAuthnProvider);
			}

			transitConnectionState(cloudConnectionDataNode, errorMessage);

			BaseOauthAccessDetails lookupDetails = OauthAliasFacade.getManager().lookupDetails(oauthAlias);
			updateTokensInContext(retCon, oauthAlias, lookupDetails);

			if (StringUtil.isNullEmptyOrBlankString(errorMessage)) {
			    if (this.sessionManager instanceof CloudStreamsAutoSessionManager) {
				// Same expiry rules as getConnection: provider seconds times 1000, otherwise
				// configured minutes times 60,000, otherwise 900000 ms.
				Long expiresTime = oAuth2AliasAuthnProvider.getExpiresTime();
				if (expiresTime == null) {
				    Object sessionExpiry = ValuesEmulator.get(this.connectionManagerProperties, CM_SESSION_MGMT_TIMEOUT);
				    if (sessionExpiry != null && !"0".equals(sessionExpiry.toString())) {
					long sessionMinuteValid = new Long((String) sessionExpiry);
					this.sessionManager.setSessionExpiryTime(sessionMinuteValid * 60 * 1000);
				    } else {
					this.sessionManager.setSessionExpiryTime(900000L);
				    }
				}

				else
				// Set Session Timeout with milli-seconds
				    this.sessionManager.setSessionExpiryTime(expiresTime * 1000);
			    }

			    ICloudStreamsLogger.sessionManagementLogger.info("0105.0054",
				    "Successfully refreshed the Access Token for the connection \""
					    + cloudConnectionDataNode.getNodeName() + "\" and will be valid for "
					    + this.sessionManager.getSessionExpiryTime());

			} else {
			    /*
			     * error is present: expire the session unless in
			     * auto mode
			     */

			    if (!(this.sessionManager instanceof CloudStreamsAutoSessionManager))
				this.sessionManager.setSessionExpiryTime(0);
			}

		    }
		}

		else {

		    // Unlike the matching branch in getConnection, this non-alias branch does not call
		    // transitConnectionState, so the node's runtime state stays as it was.
		    this.sessionManager.updateSessionTime(true);
		    ICloudStreamsLogger.sessionManagementLogger.info("0105.0054",
			    "Successfully refreshed the Access Token for the connection \""
				    + cloudConnectionDataNode.getNodeName() + "\" and will be valid for "
				    + this.sessionManager.getSessionExpiryTime());
		}
	    } else {
		// The session is still valid, so the time is updated with false and the caller's
		// connection is kept.
		this.sessionManager.updateSessionTime(false);
		retCon =  mc;
		ICloudStreamsLogger.sessionManagementLogger.info("0105.0054",
			"Detected the session as alive for the connection \"" + cloudConnectionDataNode.getNodeName()
				+ "\" and will be expired in " + this.sessionManager.getSessionExpiryTime());
	    }

	} 
	else if (ExternalAuthConnectionHelper.isSessionManagementExternalized(cloudConnectionDataNode)) {
	    // For externalized sessions the caller's connection receives the external token and is
	    // returned.
	    handleExternalizedSession(cloudConnectionDataNode, mc);
	    retCon = mc;
	}
	else
	{
	  
	    retCon = mc;
	   
	}
	return retCon;

    }

    /**
     * A null lookup writes nothing. OAuth 2.0 details write the access token and
     * "oauth_v20.refreshAccessToken". JWT and client-assertion details write only the access
     * token. OAuth 2.1 details write the access token and "oauth_v21.refreshAccessToken". Any
     * other details type is ignored. Each value goes to both the backend connection and the
     * lower-layer configuration.
     */
    private void updateTokensInContext(CloudstreamManagedConnection managedConnection, String oauthAlias,
	    BaseOauthAccessDetails lookupDetails) {
	if (lookupDetails == null) {
	    return;
	}
	if (lookupDetails instanceof OauthV20AccessDetails) {
	    // Current Access Token in the AliasStore
	    String newAccessToken = lookupDetails.getAccessToken();
	    String newRefreshToken = ((OauthV20AccessDetails) lookupDetails).getRefreshToken();
	    // set them in the backend connection
	    managedConnection.getBackendConnection().setProperty("oauth.accessToken", newAccessToken);
	    managedConnection.getBackendConnection().setProperty("oauth_v20.refreshAccessToken", newRefreshToken);
	    // Update in the Lower Layer Server Connection Manager.
	    updateTokensInLowerLayerConnManager(oauthAlias, "oauth.accessToken", newAccessToken);
	    updateTokensInLowerLayerConnManager(oauthAlias, "oauth_v20.refreshAccessToken", newRefreshToken);
	} else if (lookupDetails instanceof OAuthV20JWTAccessDetails
		|| lookupDetails instanceof OAuthV20JWTClientAssertionAccessDetails) {
	    String newAccessToken = lookupDetails.getAccessToken();
	    managedConnection.getBackendConnection().setProperty("oauth.accessToken", newAccessToken);
	    updateTokensInLowerLayerConnManager(oauthAlias, "oauth.accessToken", newAccessToken);
	} else if (lookupDetails instanceof OauthV21AccessDetails) {
	    // Current Access Token in the AliasStore
	    String newAccessToken = lookupDetails.getAccessToken();
	    String newRefreshToken = ((OauthV21AccessDetails) lookupDetails).getRefreshToken();
	    // set them in the backend connection
	    managedConnection.getBackendConnection().setProperty("oauth.accessToken", newAccessToken);
	    managedConnection.getBackendConnection().setProperty("oauth_v21.refreshAccessToken", newRefreshToken);
	    // Update in the Lower Layer Server Connection Manager.
	    updateTokensInLowerLayerConnManager(oauthAlias, "oauth.accessToken", newAccessToken);
	    updateTokensInLowerLayerConnManager(oauthAlias, "oauth_v21.refreshAccessToken", newRefreshToken);
	}

    }

    /**
     * The first argument only appears in the log message; the configuration instance updated is
     * always the one registered under this factory's node name. When several entries share the
     * key, only the first is updated.
     */
    private void updateTokensInLowerLayerConnManager(String oauthAlias, String fieldName, String fieldValue) {

	ICloudStreamsLogger.connectionLogger.debug("0502.0229",
		"Refreshing token in the field " + fieldName + " for the Connection " + oauthAlias + " in the Connection manager.");
	IConfigurationManager configMgr = this.lowerLayerConnManager.getConfigManager();
	IConnectionConfiguration connCfg = configMgr.getConfigurationInstance(this.getNodeName());
	// A field that is not in the configuration is skipped without error (getConfigFieldValue raises 0300.0010 for it).
	ConfigFieldValue configFieldValue = connCfg.getConfigFieldValues().stream().filter(v -> fieldName.equals(v.getKey())).findFirst()
		.orElse(null);
	if (configFieldValue != null) {
	    configFieldValue.setValue(fieldValue);
	}

    }

    /**
     * Steps run in order: set the flag, shut down the pool, resolve the node if needed, unregister
     * the OAuth store, then unregister the configuration. Any throwable is swallowed after a debug
     * log, so a failure in one step skips the steps after it. For example, if initialize failed
     * before the lower-layer manager was set, the last step fails and is only logged.
     */
    @SuppressWarnings("unchecked")
    public void destroyConnectionPool() {
	try {
	    this.destroyPool = true;
	    this._jcaConnectionManager.shutdown(true);

	    if (this.connectionDataNode == null) {
		this.connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(this._nodeName);
	    }

	    unregisterConnectionOAuthDetails(this.connectionDataNode);

	    this.lowerLayerConnManager.getConfigManager().unregisterConfigurationInstance(this._nodeName);

	} catch (Throwable t) {

	    ICloudStreamsLogger.connectionLogger.debug("0502.0058", new String[] { this._nodeName });

	}
    }

    /**
     * Resets the pool for this factory before allocating, so the connection returned is not one of
     * the pooled ones that existed before the reset.
     */
    private CloudstreamManagedConnection resetSession(ConnectionSpec connectionSpec) throws ResourceException {

	ICloudStreamsLogger.connectionLogger.trace("0502.0216");

	_jcaConnectionManager.reset(this);
	CloudstreamManagedConnection managedConn = null;

	managedConn = (CloudstreamManagedConnection) _jcaConnectionManager.allocateConnection(this,
		getConnectionRequestInfo(connectionSpec));
	ICloudStreamsLogger.connectionLogger.trace("0502.0217");
	return managedConn;
    }

    /**
     * Package-private; null when the node is dynamic, the session is externalized or session
     * management is off.
     */
    CloudStreamsSessionManager getSessionManager() {
	return this.sessionManager;
    }

    /**
     * Package-private; null under the same conditions as the session manager, because both are set
     * in initializeSessionManager.
     */
    IData getConnectionManagerProperties() {
	return this.connectionManagerProperties;
    }

    /**
     * initialize runs once, outside the loop, so its failures are not retried. Each attempt
     * applies the pool settings and, if the pool holds no connections, creates and destroys one
     * connection to check the node's details. A failure is retried only when its direct cause is
     * an IOException, the pool is poolable and the attempt count is within the configured retry
     * count; with a retry count of 2, the third such failure ends the loop.
     */
    public void createConnectionPool() throws DetailedException {

	initialize();
	int attempt = 0;
	for (;;) {

	    try {
		this._jcaConnectionManager.setConfiguration(getPoolProperties(), this, null, null);
		if (this._jcaConnectionManager.getTotalConnections() == 0) {
		    // create a connection to test the connection details
		    ManagedConnection test_conn = createManagedConnection(null, null);
		    test_conn.destroy();
		}
		break;
	    } catch (Throwable t) {

		attempt++;

		// Only the direct cause is checked; an IOException thrown directly as t, or nested deeper,
		// does not lead to a retry.
		Throwable innerException = t.getCause();

		if (((innerException instanceof IOException) && (this.getPoolProperties().isPoolable())
			&& (attempt <= new IDataMap(connectionManagerProperties).getAsInteger(CM_STARTUP_RETRY_COUNT).intValue()))) {
		    // retry after the configured backoff on I/O failures
		    try {
			ICloudStreamsLogger.connectionLogger.debug("0502.0026", new String[] { getNodeName() }, innerException);
			// The backoff is given in seconds. For example, startupBackoffSecs 10 sleeps 10 * 1000
			// = 10,000 ms. An interrupted sleep keeps the interrupt status, tears the pool down
			// and stops the retries.
			Thread.sleep(new IDataMap(connectionManagerProperties).getAsInteger(CM_STARTUP_BACKOFF_TIME)
				.intValue() * 1000);
		    } catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			this.destroyConnectionPool();
			throw new DetailedException(t);
		    }
		} else {

		    // Non-retryable failures tear the pool down. A DetailedException is rethrown
		    // unchanged, and any other throwable is wrapped.
		    this.destroyConnectionPool();
		    DetailedException de = (t instanceof DetailedException) ? (DetailedException) t : new DetailedException(t);
		    throw de;
		}
	    }
	}

    }

    /**
     * Null properties, as for dynamic or externalized nodes, give a non-poolable configuration.
     * Otherwise the properties pass through inspectAndUpdate first.
     */
    private ConnectionManagerProperties getPoolProperties() {
	if (this.connectionManagerProperties != null) {
	    IData updatedIdata = inspectAndUpdate(this.connectionManagerProperties);
	    return new ConnectionManagerProperties(updatedIdata);
	} else {
	    return new ConnectionManagerProperties(
		    IDataFactory.create(new Object[][] { { CM_POOLABLE, "false" } }));
	}
    }

    /**
     * When the block-timeout entry is non-empty, returns a deep clone in which that entry is
     * renamed "blockingTimeout" with the same value, so the stored properties stay unchanged. For
     * example, a value of "5000" appears in the clone under "blockingTimeout" as "5000". If
     * cloning fails, the error is logged and the original properties are returned.
     */
    private IData inspectAndUpdate(IData connectionManagerProperties) {
	String blockTimeout = ValuesEmulator.getString(connectionManagerProperties, CM_BLOCK_TIMEOUT);
	if (!StringUtil.isEmpty(blockTimeout)) {
	    ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[] { "Found block timeout with key: blockTimeout" });

	    // This empty instance is replaced by the deep clone when cloning succeeds.
	    IData clonedProperties = IDataFactory.create();
	    try {
		clonedProperties = IDataUtil.deepClone(connectionManagerProperties);
	    } catch (IOException e) {
		String error = e.getLocalizedMessage();
		ICloudStreamsLogger.cloudServiceLogger.error("0503.0260",
			new String[] { "Got this error while deep cloning the connection manager properties: " + error });
		return connectionManagerProperties;
	    }

	    IDataMap map = new IDataMap(clonedProperties);
	    String blockTimeoutVal = map.getAsString(CM_BLOCK_TIMEOUT);
	    map.remove(CM_BLOCK_TIMEOUT);
	    map.put("blockingTimeout", blockTimeoutVal);
	    ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[] { "Pipeline after update" + clonedProperties });
	    return clonedProperties;
	}
	return connectionManagerProperties;
    }

    /**
     * Maps the handle to a configuration field by its suffix, then reads that field from this
     * node's configuration instance. Returns null when the suffix is unknown, no configuration is
     * registered, or the field is absent. A null handle causes a NullPointerException inside the
     * try, which is caught, logged as a warning and also returns null.
     */
    public WmSecureString retrieveTransientSecureToken(String handle) {
	WmSecureString secureString = null;
	IConfigurationManager configMgr = this.getBackEndConnManager().getConfigManager();
	IConnectionConfiguration connCfg = configMgr.getConfigurationInstance(this._nodeName);
	try {
	    String configField = getConfigFieldFromPassManHandle(handle);
	    ICloudStreamsLogger.connectionLogger.debug("0502.0229",
		    "Retrieving secret from node ConfigFieldValue for handle " + configField);
	    if (Objects.nonNull(configField) && Objects.nonNull(connCfg)) {
		ConfigFieldValue configFieldValue = connCfg.getConfigFieldValue(configField);
		if (Objects.nonNull(configFieldValue)) {
		    secureString = new WmSecureString(configFieldValue.getValueString());
		}

	    }
	} catch (RuntimeException e) {
	    ICloudStreamsLogger.connectionLogger.warn("0502.0229", "Could not get value for secret field " + handle, e);
	}
	return secureString;
    }

    /**
     * Matches suffixes in order, and the first match wins. For example, "x.oauth_v21.refreshToken"
     * gives "oauth_v21.refreshToken"; any other suffix gives null.
     */
    private String getConfigFieldFromPassManHandle(String handle) {
	if (handle.endsWith("oauth.accessToken"))
	    return "oauth.accessToken";
	else if (handle.endsWith("oauth_v20.refreshToken"))
	    return "oauth_v20.refreshToken";
	else if (handle.endsWith("oauth_v21.refreshToken"))
	    return "oauth_v21.refreshToken";
	else
	    return null;
    }

}
