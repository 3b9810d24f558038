package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConfigurationManager;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.ConnectionFieldConstants;
import com.zallador.cloudstreams.connection.handlers.CloudStreamsMessage;
import com.zallador.cloudstreams.connection.handlers.IConnectionHandler;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * Managed connection that runs the connector's start, test and stop interactions against one
 * backend connection. The handle given to clients is this object itself.
 */
public class CloudstreamManagedConnection implements ManagedConnection, ConnectionConstants, ConnectionFieldConstants {
  /**
   * The name to use in logging contexts
   */
  private String _loggableName;
  protected CloudstreamManagedConnectionFactory _factory = null;
  private IClientConnection backendConnection = null;
  /**
   * @param backendConnection the backendConnection to set
   */
  public void setBackendConnection(IClientConnection backendConnection) {
      this.backendConnection = backendConnection;
  }

  /**
   * @return the backendConnection
   */
  public IClientConnection getBackendConnection() {
      return backendConnection;
  }
  
  /**
   * Copy-on-write lets fireConnectionEvent remove listeners while it iterates. Each loop walks a
   * snapshot, so a listener added during a notification is not called for that event.
   */
  protected List<ConnectionEventListener> _connectionEventListeners = new CopyOnWriteArrayList<ConnectionEventListener>();
  protected PrintWriter _logWriter = null;
  
  /**
   * Returns a name to use in logging contexts.
   * @return The name to use in logging contexts
   */
  public String getLoggableName() {
      return _loggableName;
  }

  void setLoggableName(String id) {
      _loggableName = id;
  }

  public ManagedConnectionMetaData getMetaData() {
	  return null;
  }

  public Object getConnection(Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {

    // Setup, cleanup and destroy all lock this object, so they never overlap on one connection.
    if(setupRequiredBeforeConnectionUse(subject, cxRequestInfo)) {
      synchronized(this) {
        setupConnectionBeforeUse(subject, cxRequestInfo);
      }
    }
    return this;
  }

  /**
   * Performs processing required by connections before they can be reused by another client. This method
   * fires the connectionClosed event.
   */
  public void processConnectionHandleCloseEvent() {
    // Only listeners are told the handle closed; no backend work happens here.
    ConnectionEvent event = CloudstreamConnectionEventManager.createEvent(this, ConnectionEvent.CONNECTION_CLOSED, this);
    fireConnectionEvent(event);
  }

  public void cleanup() throws ResourceException {

    if(cleanupRequiredAfterConnectionUse()) {
      synchronized(this) {
        cleanupConnectionAfterUse();

      }
    }
  }

  public void close() throws ResourceException {
    processConnectionHandleCloseEvent();
  }

  public void destroy() throws ResourceException {
    synchronized(this) {
      destroyConnection();
    }
  }

  public LocalTransaction getLocalTransaction() throws ResourceException {
	  // Neither local nor XA transactions are supported; callers always get NotSupportedException.
	  throw new NotSupportedException(this.getClass().getName() + ".getLocalTransaction()");
  }

  public XAResource getXAResource() throws ResourceException {
    throw new NotSupportedException(this.getClass().getName() + ".getXAResource()");
  } 

  public void addConnectionEventListener(ConnectionEventListener listener) {

    if(listener == null)
      return;

    // Duplicates are ignored, so a listener registered twice is still notified once per event.
    if(!_connectionEventListeners.contains(listener))
      _connectionEventListeners.add(listener);
  }

  public void removeConnectionEventListener(ConnectionEventListener listener) {

    if(listener == null)
      return;

    _connectionEventListeners.remove(listener);
  }

  // Code for notifying listeners of events

  /**
   * Fires the relevant observer event to all listeners
   * @param event The event to include in the notification. The type of the event dictates which listener method it is processed by.
   */
  public void fireConnectionEvent(ConnectionEvent event) {

    if(event == null)
      return;

    switch(event.getId()) {
      case ConnectionEvent.CONNECTION_CLOSED: {
        // After a close each listener is dropped, so it must register again to hear the next
        // close. The other event types keep their listeners.
        synchronized(_connectionEventListeners) {
          for (ConnectionEventListener listener : _connectionEventListeners) {
            listener.connectionClosed(event);
            // Each recipient is only notified once
            removeConnectionEventListener(listener);
          }
        }
        break;
      }
      case ConnectionEvent.LOCAL_TRANSACTION_STARTED: {
        for (ConnectionEventListener listener : _connectionEventListeners) {
          listener.localTransactionStarted(event);
        }
        break;
      }
      case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED: {
        for (ConnectionEventListener listener : _connectionEventListeners) {
          listener.localTransactionCommitted(event);
        }
        break;
      }
      case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK: {
        for (ConnectionEventListener listener : _connectionEventListeners) {
          listener.localTransactionRolledback(event);
        }
        break;
      }
      case ConnectionEvent.CONNECTION_ERROR_OCCURRED: {
        for (ConnectionEventListener listener : _connectionEventListeners) {
          listener.connectionErrorOccurred(event);
        }
        break;
      }
      // Unknown event ids are ignored.
      default:
        break;
    }
  }

  public PrintWriter getLogWriter() {
    return _logWriter;
  }

  public void setLogWriter(PrintWriter writer) {
    _logWriter = writer;
  }

  public void associateConnection(Object connection) throws ResourceException {
  }

  public void setFactory(CloudstreamManagedConnectionFactory factory) {
    _factory = factory;
  }
  
  public CloudstreamManagedConnectionFactory getFactory() {
	    return _factory;
	  }
  
  protected boolean initializationRequired() {
    return true;
  }
  
  /**
   * Initializes the connection by running the startup interactions defined for the connection
   * and setting up the session management. Backend resources of the last invocation are released afterwards.
   * @param subject Not used.
   * @param cxRequestInfo Not used.
   * @throws ResourceException
   */
  protected void initializeConnection(Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {
	try
	{
		invokeStartupSequence();
	}
	catch(IOException ioe)
	{
	    // An IOException from any start interaction surfaces as a DetailedException that keeps the
	    // cause.
	    throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
				  .newMessage("0502.0045").getMessage(), ioe);
	}
	finally
	{
		// Runs on success and failure alike, so a failed start interaction still releases backend
		// resources.
		if(backendConnection != null){
			backendConnection.releaseResourcesFromLastInvocation();
		}
	}
  }
  
  public void testConnection(boolean requireStartup)throws ResourceException {
		try {
			invokeTestSequence(requireStartup);
		} catch (IOException ioe) {
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0502.0045").getMessage(), ioe);
		} finally {
			if (backendConnection != null) {
				backendConnection.releaseResourcesFromLastInvocation();
			}
		}
	}
  
  private void invokeStartupSequence() throws DetailedException, IOException 
  {
	  ICloudStreamsLogger.connectionLogger.trace("0502.0051",getLoggableName());
	  CloudStreamsConnectionMetadataService metadataService = _factory.getConnectionMetadataService();
	  // Interactions run in metadata order on the same backend connection. The first fault stops
	  // the rest, and manageSession is then skipped, leaving the session times unset.
	  for(InteractionType interaction : metadataService.getConnectionOperations(CONNECTION_START_SEQUENCE)) {
		  IConnectionHandler handler = null;
		  try {
			  handler = metadataService.createConnectionHandler(interaction.getType());
		  } catch(CloudStreamsConnectorException cce) {
			  throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					  .newMessage("0502.0057", new String[] {getFactory().getNodeName()}).getMessage(), cce);
		  }
		  //Creating a login request object
		  CloudStreamsMessage loginRequest = prepareRequest(interaction, handler);
		  CloudStreamsMessage responseMessage = handler.execute(loginRequest, backendConnection,
					  _factory.getBackEndConnManager(), interaction);
		  // Response mapping runs before the fault check, so OUT mappings are applied even to a
		  // faulted response.
		  processResponse(responseMessage, interaction, handler);
		  if (responseMessage.isFault()) {
				throw new DetailedException(responseMessage.getFaultString());
		  }
		} 
	  manageSession();
	  ICloudStreamsLogger.connectionLogger.trace("0502.0053", getLoggableName());
  }
  
  private void invokeTestSequence(boolean requireStartup) throws DetailedException, IOException 
  {
	  CloudStreamsConnectionMetadataService metadataService = _factory.getConnectionMetadataService();
	  // Unlike startup, a test run never touches session timing.
	  for(InteractionType interaction : metadataService.getConnectionTestOperations(requireStartup)) {
		  IConnectionHandler handler = null;
		  try {
			  handler = metadataService.createConnectionHandler(interaction.getType());
		  } catch(CloudStreamsConnectorException cce) {
			  throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					  .newMessage("0502.0057", new String[] {getFactory().getNodeName()}).getMessage(), cce);
		  }
		  //Creating a test request object
		  CloudStreamsMessage testRequest = prepareRequest(interaction, handler);
		  CloudStreamsMessage responseMessage = handler.execute(testRequest, backendConnection,
					  _factory.getBackEndConnManager(), interaction);
		  processResponse(responseMessage, interaction, handler);
		  if (responseMessage.isFault()) {
				throw new DetailedException(responseMessage.getFaultString());
		  }
		} 
  }
  
  private void invokeShutdownSequence() throws DetailedException, IOException 
  {
	  ICloudStreamsLogger.connectionLogger.trace("0502.0052", getLoggableName());
	  CloudStreamsConnectionMetadataService metadataService = _factory.getConnectionMetadataService();
	  for(InteractionType interaction : metadataService.getConnectionOperations(CONNECTION_STOP_SEQUENCE)) {
		  IConnectionHandler handler = null;
		  try {
			  handler = metadataService.createConnectionHandler(interaction.getType());
		  } catch(CloudStreamsConnectorException cce) {
			  throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES
					  .newMessage("0502.0057", new String[] {getFactory().getNodeName()}).getMessage(), cce);
		  }
		  //Creating a logout request object
		  CloudStreamsMessage logoutRequest = prepareRequest(interaction, handler);
		  CloudStreamsMessage responseMessage = handler.execute(logoutRequest, backendConnection,
					  _factory.getBackEndConnManager(), interaction);
		  processResponse(responseMessage, interaction, handler);
		  if (responseMessage.isFault()) {
				throw new DetailedException(responseMessage.getFaultString());
		  }
		} 
	  ICloudStreamsLogger.connectionLogger.trace("0502.0054", getLoggableName());
  }
  /**
   * This method is to create and manage the session for idle or fixed timeout strategy
   */
  private void manageSession(){
	  CloudStreamsSessionManager sessionManager = getFactory().getSessionManager();

	  // An auto session manager gets no login time or expiry from this method.
	  if(sessionManager != null && sessionManager instanceof CloudStreamsAutoSessionManager){
		  return;
	  }
	  if(sessionManager != null)
	  {
		  // This value is only traced; the stored time comes from updateSessionTime.
		  long loginTime = System.currentTimeMillis();
		  ICloudStreamsLogger.connectionLogger.trace("0502.0218", Long.valueOf(loginTime));
		  // The idle manager ignores the flag, so this call also stamps its last activity time.
		  sessionManager.updateSessionTime(true);//true means the pool was reset, so a fixed session restarts its login time
		  
		  IData connectionMgrProperties = null;
		    
		  // The sessionExpiry property must be a decimal String. A missing or non-numeric value
		  // throws NumberFormatException after all start interactions have already run.
		  connectionMgrProperties = getFactory().getConnectionManagerProperties(); 
			
		  // the configured session expiry is given in minutes
		  long sessionSecondValid = new Long((String) ValuesEmulator.get(connectionMgrProperties, CM_SESSION_MGMT_TIMEOUT));
		  ICloudStreamsLogger.connectionLogger.trace("0502.0219", Long.valueOf(sessionSecondValid));
		  // Minutes to milliseconds: for example, 30 becomes 1800000.
		  sessionSecondValid = sessionSecondValid * 60L * 1000L;
		  // Both the login or activity time and the expiry must be set before isSessionValid is
		  // called, or that check throws.
		  sessionManager.setSessionExpiryTime(sessionSecondValid);
		  //Setting initial lastActivityTime time at the time of connecting to the backend system to have
		  //some legitimate reference point to calculate attributes for idle session
		  if(sessionManager.getTimeoutType().equals(CloudStreamsSessionManager.SESSION_TIMEOUT_IDLE))
		  {
			  // A manager reporting the idle type must be a CloudStreamsIdleSessionManager, or
			  // this cast throws ClassCastException.
			  if(((CloudStreamsIdleSessionManager)sessionManager).getLastActivityTime() == (long)0)
			  {
				  sessionManager.updateSessionTime(false);
				  ICloudStreamsLogger
				  		.connectionLogger
				  		.trace("0502.0220");
			  }
		  }
	  }
	  
  }
  /**
   * Returning false means getConnection hands back this object with no per-request setup and no
   * lock.
   */
  protected boolean setupRequiredBeforeConnectionUse(Subject subject, ConnectionRequestInfo cxRequestInfo) {
    return false;
  }

  /**
   * Performs any processing needed to prepare the connection for use by a client.
   * 
   * In the default implementation of this method, no work is performed. 
   * 
   * @param subject The information used to authenticate the client and to identify the user on whose behalf the connection is being made
   * @param cxRequestInfo Not used.
   * @throws ResourceException
   */
  protected void setupConnectionBeforeUse(Subject subject, ConnectionRequestInfo cxRequestInfo) 
                                    throws ResourceException {
  }

  protected boolean cleanupRequiredAfterConnectionUse() {
    return true;
  }
  
  /**
   * Performs any processing needed to clean up the connection after use.
   * <p>
   * The default implementation releases the backend resources of the last invocation.
   * @throws ResourceException
   */
  protected void cleanupConnectionAfterUse() throws ResourceException {
	// Assumes a backend connection has been set; nothing here checks for null.
	backendConnection.releaseResourcesFromLastInvocation();
  }
  
  /**
   * Performs any destroy actions needed prior to the Connection being destroyed.
   * <p>
   * If the factory's pool is being destroyed, the shutdown interactions defined for the connection are run.
   * Errors are logged and not rethrown. Backend resources of the last invocation are released afterwards.
   * 
   * @throws ResourceException
   */
   protected void destroyConnection() throws ResourceException {
	  try
	  {
		  // Stop interactions run only while the factory is destroying its pool. Otherwise
		  // destroying a connection just releases its resources.
		  if(_factory.isDestroyPool()){
			  invokeShutdownSequence();
		  }
	  } catch (Exception e) {
	      // This also catches the DetailedException built from a stop interaction's fault. The
	      // finally block still releases resources after this return.
	      ICloudStreamsLogger.connectionLogger.error("0502.0047", new String[] { getLoggableName(), e.getLocalizedMessage() }, e);
	        return;
	  } finally {
	      if (backendConnection != null) {
	    	  backendConnection.releaseResourcesFromLastInvocation();
	      }
	  }   
  }

  /**
   * Every connection matches every request, whatever the subject or request info.
   */
  protected boolean connectionMatches(Subject subject, ConnectionRequestInfo cxRequestInfo) {
    return true;
  }

  private CloudStreamsMessage prepareRequest(InteractionType interaction, IConnectionHandler handler) throws DetailedException
  {
	    CloudStreamsConnectionMetadataService connectionMetadataService = _factory.getConnectionMetadataService();
	    CloudStreamsMessage request = handler.createRequest(connectionMetadataService.getConnectorModel(), interaction);
	    IConfigurationManager configMgr = _factory.getBackEndConnManager().getConfigManager();
		// The configuration is looked up by the factory's node name on every request.
		IConnectionConfiguration connCfg = configMgr.getConfigurationInstance(_factory.getNodeName());
	    Set<MapType> inMappingSet = CloudstreamModelAccessor
	                                    .getInteractionMappingMetadata(interaction, "IN");
	    handler.prepare(backendConnection, request, connCfg, inMappingSet, connectionMetadataService);
	    return request;
  }
  
  private void processResponse(CloudStreamsMessage responseMessage, InteractionType operation, IConnectionHandler handler) throws DetailedException
  {
	  CloudStreamsConnectionMetadataService connectionMetadataService = _factory.getConnectionMetadataService();
	  Set<MapType> interactionMappingMetadata = CloudstreamModelAccessor
              .getInteractionMappingMetadata(operation, "OUT");
	  IConfigurationManager configMgr = _factory.getBackEndConnManager().getConfigManager();
		IConnectionConfiguration connCfg = configMgr.getConfigurationInstance(_factory.getNodeName());
	  handler.processResponse(responseMessage, backendConnection, connCfg, interactionMappingMetadata, operation, 
			  connectionMetadataService);
  }
  
}
