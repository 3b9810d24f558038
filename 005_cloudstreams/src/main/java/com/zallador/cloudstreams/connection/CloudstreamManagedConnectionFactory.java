/*
 * Builds and runs a pooled connection factory for one named CloudStreams connection, sitting
 * between the Integration Server JCA pool and a lower-layer HTTP client connection manager.
 * createConnectionPool first calls initialize, which resolves the connection data node, registers
 * its configuration and any OAuth store, and picks a session manager. It then configures the JCA
 * pool and opens and destroys a test connection, retrying when the cause is an I/O error. The pool
 * calls back into createManagedConnection and matchManagedConnections, while callers get
 * connections through getConnection or refreshConnectionIfRequired, which reset the pool and
 * refresh OAuth 2.0 tokens once the session manager reports an invalid session.
 * destroyConnectionPool undoes the registrations and flags the factory as destroyed.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.config.OauthAliasFacade;
import com.zallador.cloudstreams.config.oauth.BaseOauthAccessDetails;
import com.zallador.cloudstreams.config.oauth.OauthV20AccessDetails;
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
import com.zallador.cloudstreams.streaming.api.client.security.oauth.OAuth2AliasAuthnProvider;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.jca.ConnectionManagerProperties;
import com.wm.app.b2b.server.jca.LogDescriptor;
import com.wm.app.b2b.server.jca.WmConnectionManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * Acts as both the managed connection factory and, through
 * createConnectionFactory(ConnectionManager), the connection factory handed to clients; as a
 * LogDescriptor it supplies the alias as its log name.
 */
public class CloudstreamManagedConnectionFactory implements ManagedConnectionFactory, 
                                          LogDescriptor, ConnectionConstants, 
                                          ConnectionFieldConstants {

    private static final long serialVersionUID = 1L;

    /**
     * Log writer.
     */
    protected PrintWriter logWriter = null;

    /** connection alias name. */
    private String _nodeName = null;
    
    /**
     * Pool and session settings from the data node, assigned only in initializeSessionManager; it
     * stays null for dynamic nodes, which makes getPoolProperties fall back to a non-poolable
     * default.
     */
    private IData connectionManagerProperties = null;

    /** Sequential ID of the next connection. */
    private int _nextConnectionId = 1;

    /**
     * Session Manager 
     */
    private CloudStreamsSessionManager sessionManager = null;

    /** Wrapper for IS Connection Management. */
    protected WmConnectionManager _jcaConnectionManager = null;

    /**
     * HTTP client connection manager obtained in initialize; it receives this node's configuration
     * and supplies the back-end connection for each managed connection.
     */
    private IConnectionManager lowerLayerConnManager = null;

    CloudStreamsConnectionMetadataService connectionMetadataService = null;

    /**
     * Set by the second constructor, or resolved from the alias in initialize or
     * destroyConnectionPool when still null.
     */
    private CloudstreamConnectionDataNode connectionDataNode;

    /**
     * Set to true as the first step of destroyConnectionPool and never cleared; package code reads
     * it through isDestroyPool.
     */
    private boolean destroyPool=false;

    boolean isDestroyPool() {
      return destroyPool;
    }

    /**
     * Null until initialize has run.
     */
    IConnectionManager getBackEndConnManager() {
      return lowerLayerConnManager;
    }
    
    public CloudStreamsConnectionMetadataService getConnectionMetadataService() {
      return connectionMetadataService;
    }
    
    public WmConnectionManager getISConnectionManager() {
      return _jcaConnectionManager;
    }	

    /**
     * Get the next connection id.  
     * * @return  ID of next connection.
     */
    private int getNextConnectionID() {
      // Post-increment returns the current value and then advances it, so the first call yields 1
      // and the next 2.
      return _nextConnectionId++;
    }

    /**
     * Get the name of this resource to use when writing to the log.
     * The connection alias name is returned.
     * * @return  LoggableName.
     */
    public String getLoggableName() {
     return getNodeName();
    }

    public final String getNodeName() {
          return _nodeName;
    }
    
    /**
     * Leaves the data node null; initialize looks it up by this alias later.
     */
    public CloudstreamManagedConnectionFactory (String connectionAlias){
        _nodeName = connectionAlias;
    }
    
    /**
     * Takes the alias from the node, so both constructors leave a name set.
     */
    public CloudstreamManagedConnectionFactory(CloudstreamConnectionDataNode cloudstreamConnectionDataNode) {
        this.connectionDataNode = cloudstreamConnectionDataNode;
        _nodeName = cloudstreamConnectionDataNode.getNodeName();
    }

    /**
     * Must run before the pool is configured, since it sets the JCA manager, the lower-layer
     * manager and the session manager that the other methods use. A ConnectionMetadataException
     * tears the pool down and is wrapped in a DetailedException naming the alias; a
     * DetailedException from getConnectionManagerHandle passes through without that teardown.
     */
    private void initialize() throws DetailedException {
        _jcaConnectionManager = (WmConnectionManager) WmConnectionManager.getInstance(false);

        try {
            if (connectionDataNode == null) {
                connectionDataNode =
                    CloudstreamConnectionDataNodeManager.getConnectionDataNode(_nodeName);
            }

            this.connectionMetadataService =
                new CloudStreamsConnectionMetadataService(connectionDataNode);
            
            // The handle must exist before the configuration can be registered with its config
            // manager.
            lowerLayerConnManager = getConnectionManagerHandle();
            IConnectionConfiguration config = 
              ConnectionConfigurationBuilder.getConnectionConfiguration(connectionMetadataService, 
                                                                        this.connectionDataNode);
            
            lowerLayerConnManager.getConfigManager().registerConfigurationInstance(config);
            
            // Runs for every node type, unlike the session manager setup below.
            registerConnectionOAuthDetails(connectionDataNode);
            
            // Dynamic nodes get no session manager, so connectionManagerProperties stays null and
            // getConnection returns the allocated connection unchanged.
            if (!connectionDataNode.getConnectionNodeType().equals(ConnectionNodeType.dynamic)) {
                initializeSessionManager(connectionDataNode);
            }
        } catch (ConnectionMetadataException cme) {
            this.destroyConnectionPool();            
            throw new DetailedException(
                ICloudStreamsLogger.CONNECTION_LOG_RES
                    .newMessage("0502.0029", new String[] { getNodeName() })
                    .getMessage(),
                cme);
        }
    }

    /**
     * Registers an OAuth details store for this connection if OAuth details are configured.
     * @param connectionDataNode
     */
    private void registerConnectionOAuthDetails(CloudstreamConnectionDataNode connectionDataNode) {
     // The store is keyed by the alias name, the same key unregisterConnectionOAuthDetails
     // removes.
     if (connectionDataNode.oauthDetailsConfigured()) {
        OauthAliasFacade.getManager().registerStore(_nodeName,
                                                    new ConnectionOAuthDetailsStore(connectionDataNode));
      }
    }

    /**
     * Mirrors registerConnectionOAuthDetails: the store is removed only under the same condition
     * that added it.
     */
    private void unregisterConnectionOAuthDetails(CloudstreamConnectionDataNode connectionDataNode) {
     if (connectionDataNode.oauthDetailsConfigured()){
      OauthAliasFacade.getManager().unregisterStore(getNodeName());
     }
   }

    /**
     * Initialize the session manager values.
     *
     * @param connectionDataNode
     */
    private void initializeSessionManager(CloudstreamConnectionDataNode connectionDataNode) throws DetailedException {
        // Reads the timeout type and rejects two OAuth combinations before creating the matching
        // session manager; either rejection destroys the pool before the exception is rethrown.
        connectionManagerProperties =
            connectionDataNode.getConnectionManagerProperties();

        String timeoutType =
            (String) ValuesEmulator.get(connectionManagerProperties, CM_SESSION_MGMT_TIMEOUT_TYPE);
        // Only the literal value none turns session management off; any other value, recognised or
        // not, counts as enabled for the OAuth checks below.
        boolean sessionManagementEnabled = (!timeoutType.equals("none"));

        ICloudStreamsLogger.connectionLogger.trace("0502.0212", timeoutType);
        
        // Worked cases: a refresh token with type none fails the first check; OAuth details with
        // an enabled type but no refresh token fail the second; a refresh token with an enabled
        // type passes both.
        try {
          /* REFRESH-TOKEN SET, SESSION-MGMT = NONE */
            if (connectionDataNode.isOauthRefreshTokenConfigured() && 
                (!sessionManagementEnabled )) {
                throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
                                            .newMessage("0502.0225").getMessage());
            }
	   /*	OAUTH DETAILS SET, REFRESH-TOKEN EMPTY, SESSION-MGMT ENABLED */
	  if (connectionDataNode.oauthDetailsConfigured() && sessionManagementEnabled 
	  && !connectionDataNode.isOauthRefreshTokenConfigured()){
	    throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0226").getMessage());

	  }
        } catch (DetailedException de) {
          this.destroyConnectionPool();
          throw de;
        }

        // An enabled type matching none of the three constants leaves sessionManager null, which
        // is traced below and later makes getConnection skip session handling.
        if (timeoutType.equals(CM_SESSION_MGMT_TIMEOUT_TYPE_FIXED)) {
            sessionManager = new CloudStreamsFixedSessionManager();
        } else if (timeoutType.equals(CM_SESSION_MGMT_TIMEOUT_TYPE_IDLE)) {
            sessionManager = new CloudStreamsIdleSessionManager();
        } else if (timeoutType.equals(CM_SESSION_MGMT_TIMEOUT_TYPE_AUTO)) {
          sessionManager = new CloudStreamsAutoSessionManager();
        }
        if (sessionManager == null) {
            ICloudStreamsLogger.connectionLogger.trace("0502.0213");
        }
    }

    /**
     * This should never get called if using Integration Server as the container.
     *
     */
    public Object createConnectionFactory() throws ResourceException {
        throw new ConnectorException(ICloudStreamsLogger.CONNECTION_LOG_RES
                                     .newMessage("0502.0116").getMessage());
    }

    /**
     * The factory serves as its own connection factory; the passed manager is not used, and
     * callers obtain connections through getConnection, which uses the JCA manager held in
     * _jcaConnectionManager.
     */
    public Object createConnectionFactory(ConnectionManager mgr) throws ResourceException {
        return this;
    }

    /**
     * Set the log writter
     *
     * @param out Log writer
     */
    public void setLogWriter(PrintWriter out) {
        logWriter = out;
    }

    /**
     * Get the log writer
     *
     * @return Log writer
     */
    public PrintWriter getLogWriter() {
        return logWriter;
    }

    /**
     * Create a managed connection to service this request.
     *
     * @param subject Security information
     * @param cxRequestInfo Specified by the client 
     * @return A connection to service the request
     * @exception ResourceException Should be thrown if unable to create
     *	a new connection.
     */
    public ManagedConnection createManagedConnection(Subject subject,
                                                     ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        // Called by the JCA pool when it needs a new physical connection, and by
        // createConnectionPool for its test connection with null subject and request info. Each
        // connection is named by the alias plus a running number, so alias orders gives orders(1),
        // then orders(2).
        CloudstreamManagedConnection connection = createManagedConnectionObject(subject,cxRequestInfo);
        
        // give the connection a loggable name.

        connection.setLoggableName(getLoggableName() + "(" + getNextConnectionID() + ")");
        // Only connections that report they need it are initialized here; a failure propagates to
        // the caller, where createConnectionPool treats it as a failed connectivity test.
        if (connection.initializationRequired()) {
            connection.initializeConnection(subject, cxRequestInfo); // test connection
        }
        return connection;
    }

    public CloudstreamManagedConnection createManagedConnectionObject(Subject subject,
                                                                      ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        CloudstreamManagedConnection mc = new CloudstreamManagedConnection();
        mc.setFactory(this);
        // Requires initialize to have run, since the back-end connection comes from the
        // lower-layer manager, requested by the alias that destroyConnectionPool also uses to
        // unregister the configuration.
        mc.setBackendConnection(lowerLayerConnManager.getClientConnection(getNodeName()));
        return mc;
    }

    private IConnectionManager getConnectionManagerHandle() throws ConnectionMetadataException, 
                                                                   DetailedException {
       // The factory comes from a bean lookup by name; a missing bean stops initialization with a
       // DetailedException naming the alias.
       IConnectionManagerFactory cmFact=(IConnectionManagerFactory)ConfigUtil.getInstance().getBean("clientConnectionFactoryManager"); 
        
        if (cmFact == null) {
            throw new DetailedException(
                ICloudStreamsLogger.CONNECTION_LOG_RES
                    .newMessage("0502.0031", new String[] { getNodeName() })
                    .getMessage());
        }
        // The manager is requested by a fixed constant, not by this node's alias.
        IConnectionManager connectionManager = 
          cmFact.getConnectionManager(HC_HTTP_CLIENT_FACTORY_ALIAS);
        ICloudStreamsLogger.connectionLogger.trace("0502.0109", new String[] { getNodeName() });        
        return connectionManager;
    }

    /**
     * This is required by the ConnectionFactory, but is not used here.
     *
     * @param spec Connection specifications
     * @return Always null
     */
    public ConnectionRequestInfo getConnectionRequestInfo(ConnectionSpec spec) {
        // Returning null means every allocation in this class passes null request info.
        return null;
    }

    /**
     * Choose on of the supplied connection to service this request.  The 
     * choice is based on the security information in the subject argument.
     *
     * @param connectionSet Managed connections
     * @param subject Security information
     * @param cxRequestInfo Specified by the client
     * @return A connection to service the request
     */
    public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject,
                                                     ConnectionRequestInfo cxRequestInfo) {
        // Returns the first connection in iteration order that accepts the subject and request
        // info; entries of other types are skipped, and null for a null set or no match tells the
        // pool to create a new connection.
        if (connectionSet != null) {
            Iterator iterator = connectionSet.iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Object managedConnection = iterator.next();                
                    if (managedConnection instanceof CloudstreamManagedConnection) {
                        CloudstreamManagedConnection csManagedConnection = 
                            (CloudstreamManagedConnection) managedConnection;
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
     * Synchronized so that the session check, pool reset and token refresh run as one step per
     * factory.
     */
    synchronized public CloudstreamManagedConnection 
    getConnection(ConnectionSpec connectionSpec,CloudstreamConnectionDataNode cloudConnectionDataNode) throws ResourceException {
        CloudstreamManagedConnection retCon = null;
        // Allocated before the session check; it is returned only while the session is valid or no
        // session manager exists, and an invalid session returns the connection allocated by
        // resetSession instead.
        CloudstreamManagedConnection mc =
            (CloudstreamManagedConnection) this._jcaConnectionManager.allocateConnection(this,
                                                                                         getConnectionRequestInfo(connectionSpec));
        if (sessionManager != null) {
            if (!sessionManager.isSessionValid()) {
                // resetSession resets the pool and allocates again, so the returned connection is
                // a new one; updateSessionTime(true) then marks the session as renewed.
                CloudstreamManagedConnection refreshedConn = resetSession(connectionSpec);
                sessionManager.updateSessionTime(true);
                retCon = refreshedConn;
                ICloudStreamsLogger.connectionLogger.trace("0502.0214");
              
                
              //if OAuth is already expired or about to expire, then a new token shall be fetched.
              //resulting connection should have this new access token set. 
              String oauthAlias = cloudConnectionDataNode.getOAuthAlias();
              // Token refresh applies only when the node has an OAuth alias whose scheme is OAuth
              // 2.0; otherwise the new connection is returned as it is.
              if (oauthAlias != null) {
                OAuthAliasHelperFactory oFactory=new OAuthAliasHelperFactory(oauthAlias);
                AuthSchemeType authSchemeType=oFactory.getAuthSchemeType();
                if(authSchemeType.equals(AuthSchemeType.oauth2_0)){

                  // If the alias exists , refresh the access token for the connection
                  OAuth2AliasAuthnProvider oAuth2AliasAuthnProvider = new OAuth2AliasAuthnProvider(oauthAlias);
                  // In this branch one refresh always happens; in auto mode handleAutoRefresh may
                  // repeat it while the new token is short-lived.
                  oAuth2AliasAuthnProvider.refresh();
                  
                  if (sessionManager instanceof CloudStreamsAutoSessionManager){
                      handleAutoRefresh(oAuth2AliasAuthnProvider);
                  }
                  
                  // Tokens are read back from the alias manager after refreshing and copied onto
                  // the new back-end connection.
                  BaseOauthAccessDetails lookupDetails =
                      OauthAliasFacade.getManager().lookupDetails(oauthAlias);
                  
                  updateTokensInContext(retCon, oauthAlias, lookupDetails);
                  
                  //further, if session mgr is auto refresh, the session manager's expiry time needs to be properly updated.
                  
                  if(sessionManager instanceof  CloudStreamsAutoSessionManager){
                    // The provider's expiry is in seconds and the session expiry in milliseconds,
                    // so 3600 seconds becomes 3600000.
                    sessionManager.setSessionExpiryTime(oAuth2AliasAuthnProvider.getExpiresTime() * 1000L);
                  }
                } // oauth 2.0
               }
            } else {
                // Valid session: the pooled connection is returned, with updateSessionTime called
                // with false, unlike the true used after a reset.
                sessionManager.updateSessionTime(false);
                retCon = mc;
                
                ICloudStreamsLogger.connectionLogger.trace("0502.0215");
            }

        } else {
            // No session manager, as for a dynamic node or an unrecognised timeout type: the
            // allocated connection is returned without token handling.
            retCon = mc;
        }
                
        return retCon;
    }
    
    /**
     * Refreshes every 2 seconds for as long as the token has 20 seconds or less left. The loop
     * ends when a refresh yields a longer-lived token, when the lifetime the token had on entry
     * has passed, or when the thread is interrupted.
     */
    private void handleAutoRefresh(OAuth2AliasAuthnProvider oAuth2AliasAuthnProvider) {
        
        // Worked example: a token with 10 seconds left puts the deadline 10 seconds ahead, so at
        // 2-second sleeps the loop stops after about five refreshes even if every new token is
        // still short-lived; an expiry of 0 puts the deadline at entry, ending the loop after the
        // first sleep and refresh.
        long deadline = System.currentTimeMillis() + oAuth2AliasAuthnProvider.getExpiresTime() * 1000L;
        // Keep refreshing until the token is valid for more than 20 seconds.
        while (oAuth2AliasAuthnProvider.getExpiresTime() <= 20L) {
            
            try {
                Thread.sleep(2000);

                ICloudStreamsLogger.connectionLogger.trace("0502.0229",
                                                           "Token will expire in less than "
                                                           + oAuth2AliasAuthnProvider.getExpiresTime()  +
                                                           " seconds. The token will be refreshed " +
                                                           "and a new token will be returned.");
                oAuth2AliasAuthnProvider.refresh();
                // The deadline is checked only after refreshing, so every pass that starts also
                // completes one refresh.
                if (System.currentTimeMillis() > deadline) {
                    break;
                }
              } catch (InterruptedException e) {
                // An interrupt is logged, the interrupt status is restored and the loop ends.
                ICloudStreamsLogger.connectionLogger.debug("0502.0229",
                                                           "Error while refreshing access token in auto mode. Actual error is "
                                                           + e.getLocalizedMessage());
                ServerAPI.logError(e);
                // The caller then continues with whatever token the last completed refresh
                // produced.
                Thread.currentThread().interrupt();
                return;
              }
        }
    }
    
    
    /**
     * Same session and OAuth handling as getConnection, but for a connection the caller already
     * holds: while the session is valid that connection comes back, and once it is invalid the
     * pool is reset and a newly allocated connection is returned instead, so callers must switch
     * to the returned object.
     */
    synchronized public CloudstreamManagedConnection 
    refreshConnectionIfRequired(CloudstreamManagedConnection mc,ConnectionSpec connectionSpec,CloudstreamConnectionDataNode cloudConnectionDataNode) throws ResourceException {
         CloudstreamManagedConnection retCon = null;
        if (sessionManager != null) {
            if (!sessionManager.isSessionValid()) {
                CloudstreamManagedConnection refreshedConn = resetSession(connectionSpec);
                sessionManager.updateSessionTime(true);
                retCon = refreshedConn;
                ICloudStreamsLogger.connectionLogger.trace("0502.0214");
              
                
              //if OAuth is already expired or about to expire, then a new token shall be fetched.
              //resulting connection should have this new access token set. 
          String oauthAlias = cloudConnectionDataNode.getOAuthAlias();
          if (oauthAlias != null) {
            OAuthAliasHelperFactory oFactory=new OAuthAliasHelperFactory(oauthAlias);
            AuthSchemeType authSchemeType=oFactory.getAuthSchemeType();
            if(authSchemeType.equals(AuthSchemeType.oauth2_0)){

              // If the alias exists , refresh the access token for the connection
              OAuth2AliasAuthnProvider oAuth2AliasAuthnProvider = new OAuth2AliasAuthnProvider(oauthAlias);
              oAuth2AliasAuthnProvider.refresh();
              
              if (sessionManager instanceof CloudStreamsAutoSessionManager){
                  handleAutoRefresh(oAuth2AliasAuthnProvider);
              }
              
              BaseOauthAccessDetails lookupDetails =
                  OauthAliasFacade.getManager().lookupDetails(oauthAlias);
              
              updateTokensInContext(retCon, oauthAlias, lookupDetails);
              
              //further, if session mgr is auto refresh, the session manager's expiry time needs to be properly updated.
              
              if(sessionManager instanceof  CloudStreamsAutoSessionManager){
                sessionManager.setSessionExpiryTime(oAuth2AliasAuthnProvider.getExpiresTime() * 1000L);
               }
            } // oauth 2.0
          }
            } else {
                sessionManager.updateSessionTime(false);
                retCon = mc;
                
                ICloudStreamsLogger.connectionLogger.trace("0502.0215");
            }

        } else {
            retCon = mc;
        }
                
        return retCon;
    }
    
    private void updateTokensInContext(CloudstreamManagedConnection managedConnection, String oauthAlias,
        BaseOauthAccessDetails lookupDetails) {
      // Missing details leave the connection untouched; only OAuth 2.0 details carry a refresh
      // token, so other detail types are ignored as well.
      if (lookupDetails == null){
       return;
      }
      
      if (lookupDetails instanceof OauthV20AccessDetails){
        String newAccessToken = lookupDetails.getAccessToken();
        String newRefreshToken = ((OauthV20AccessDetails)lookupDetails).getRefreshToken();
        // Both tokens are written as properties on the back-end connection, so later requests
        // through it use the refreshed values.
        managedConnection.getBackendConnection().setProperty("oauth.accessToken",newAccessToken);
        managedConnection.getBackendConnection().setProperty("oauth_v20.refreshAccessToken",newRefreshToken);

      }
    }

    /**
     * Destroy the ConnectionPool
     *
     */
    public void destroyConnectionPool() {
        try {
          // Flagged before anything can fail, so the flag is set even when the later steps throw.
          destroyPool =true;

          // The OAuth store and the configuration are unregistered only after the JCA shutdown
          // returns.
          _jcaConnectionManager.shutdown(true);
          
          // Covers the alias-only constructor when teardown happens before initialize resolved the
          // node.
          if (connectionDataNode == null) {
            connectionDataNode =
              CloudstreamConnectionDataNodeManager.getConnectionDataNode(_nodeName);
          }

          unregisterConnectionOAuthDetails(connectionDataNode);
          // Removes the configuration by alias. Any Throwable from these steps, including one from
          // a field that initialize had not yet set, ends the remaining steps and is only logged
          // at debug level, so callers never see a teardown failure.
          lowerLayerConnManager.getConfigManager().unregisterConfigurationInstance(_nodeName);
          
        } catch (Throwable t) {
            // just log it
            ICloudStreamsLogger.connectionLogger.debug("0502.0058",
                                                       new String[] { _nodeName });
        }
    }

    /**
     * Reset the current session by closing the current session 
     * (connection pool) and allocate a new connection.
     *
     * @param connectionSpec Connection specifications
     */
    private CloudstreamManagedConnection resetSession(ConnectionSpec connectionSpec) throws ResourceException {
      ICloudStreamsLogger.connectionLogger.trace("0502.0216");
      _jcaConnectionManager.reset(this);
      CloudstreamManagedConnection managedConn=null;
       // Allocated with the same null request info as getConnection uses; if the pool creates it
       // through createManagedConnection, it gets the next sequential loggable name.
       managedConn =
          (CloudstreamManagedConnection) this._jcaConnectionManager.allocateConnection(this,
                                                                                       getConnectionRequestInfo(connectionSpec));
                                                                                      
      ICloudStreamsLogger.connectionLogger.trace("0502.0217");
      
      return managedConn;
    }

    CloudStreamsSessionManager getSessionManager() {
        return sessionManager;
    }

    IData getConnectionManagerProperties() {
        return connectionManagerProperties;
    }

    /**
     * Entry point for setting up the factory: initialize runs once outside the retry loop, so a
     * failure there is not retried, while pool configuration and the connectivity test are.
     */
    public void createConnectionPool() throws DetailedException {
                int attempt = 0;
               
                initialize();
                
                while (true) {
                    try { 
                        // init the connection manager config
                       
                       _jcaConnectionManager.setConfiguration(getPoolProperties(), this,null,null);
                        // The test connection is made only when the pool holds no connections yet
                        // and is destroyed at once; it serves only to prove connectivity.
                        if (_jcaConnectionManager.getTotalConnections() == 0) {
                            //make a temporary connection to see if it works
                            ManagedConnection test_conn = 
                                createManagedConnection(null, null);

                            //destroy the newly created connection as part of testing for connectivity
                            test_conn.destroy();
                        }
                        break;
                    } catch (Throwable t) {
                        ++attempt;
                        // Only the direct cause is examined, so an IOException thrown directly or
                        // nested deeper is not retried.
                        Throwable innerException =  t.getCause();

                        //retry on I/O errors with configurable values for reconnect attempts and reconnect interval
                        if (innerException instanceof IOException &&
                              (getPoolProperties().isPoolable()) &&
                              attempt <= 
                              new IDataMap(connectionManagerProperties).getAsInteger(CM_STARTUP_RETRY_COUNT)) {
                            // Worked example: retry count 3 gives at most four tries; on the
                            // fourth failure attempt is 4, which exceeds 3, so the pool is
                            // destroyed and the error rethrown. Non-poolable properties, as for
                            // dynamic nodes, are never retried, and the retry count is not read
                            // for them.
                            try {
                                ICloudStreamsLogger.connectionLogger.debug("0502.0026",
                                                                           new String[] { this.getNodeName() },
                                                                           innerException );
                                // A backoff of 5 becomes a 5000 ms sleep before the next try.
                                Thread.sleep(1000 * //the backoff is configured in seconds
                                             new IDataMap(connectionManagerProperties).getAsInteger(CM_STARTUP_BACKOFF_TIME));
                            } catch (InterruptedException e) {
                               // an interrupt keeps its status, tears the pool down and ends the retries
                               Thread.currentThread().interrupt();
                               this.destroyConnectionPool();
                               throw new DetailedException(t);
                            }
                        } else {
                            // Non-retryable or retries exhausted: the pool is torn down, and a
                            // DetailedException is rethrown as it is while any other Throwable is
                            // wrapped.
                            this.destroyConnectionPool();
                            DetailedException de = null;
                            if (t instanceof DetailedException){
                              de = (DetailedException) t;
                            } else {
                             de = new DetailedException(t);
                            }
                            throw de;
                        }
                    }
                }
    }

    /**
     * Builds a new properties object on each call from the node's values; without them the pool is
     * configured as non-poolable, which also turns off the startup retries.
     */
    private ConnectionManagerProperties getPoolProperties() {
        if (connectionManagerProperties != null) {
            return new ConnectionManagerProperties(connectionManagerProperties);
        } else {
            return new ConnectionManagerProperties(IDataFactory.create(new Object[][] { { CM_POOLABLE,
                                                                                          "false" } }));
        }
    }


}
