package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IConfigurationManager;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.ConnectionFieldConstants;
import com.zallador.cloudstreams.connection.handlers.CloudStreamsMessage;
import com.zallador.cloudstreams.connection.handlers.ICloudstreamHandler;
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
import java.util.Iterator;
import java.util.LinkedHashSet;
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
 * This is connection implementation class that needs to be customized for each
 * CloudStreams Connector.
 */
public class CloudstreamManagedConnection implements ManagedConnection, ConnectionConstants,
		ConnectionFieldConstants {
	/**
	 * A reference to the factory which created this object. Certain factory
	 * related information is needed by the connection for example for Logging.
	 */
	protected CloudstreamManagedConnectionFactory _factory = null;
	/**
	 * The loggableName associated with this connection.
	 */
	private String _loggableName;

	/**
	 * The backendConnection manages underlying SDK instance connection
	 */
	private IClientConnection backendConnection = null;

	/**
	 * Register/Associate SDK instance to backend connection
	 * @param handle
	 */
	public void setBackendConnection(IClientConnection handle) {
		backendConnection = handle;
	}

	/**
	 * Getter for backend instance
	 * @return instance of {@link IClientConnection}
	 */
	public IClientConnection getBackendConnection() {
		return backendConnection;
	}

	/**
	 * The collection of connection event listeners for this managed connection.
	 */
	protected List<ConnectionEventListener> _connectionEventListeners = new CopyOnWriteArrayList<ConnectionEventListener>();

	/**
	 * A print writer used for logging.
	 */
	protected PrintWriter _logWriter = null;

	/**
	 * Returns the loggableName of this connection.
	 *
	 * @return The loggableName associated with this connection.
	 */
	public String getLoggableName() {
		return _loggableName;
	}

	/**
	 * Method to set the name of this connection.
	 *
	 * @param id
	 *            is the loggableName to set for this connection.
	 */
	void setLoggableName(String id) {
		_loggableName = id;
	}

	/**
	 * No meta information is provided for this connection.
	 *
	 * @return Always null.
	 */
	@Override
	public ManagedConnectionMetaData getMetaData() {
		return null;
	}

	/**
	 * Returns the instance of this connection class that is associated with
	 * the Managed Connection.
	 *
	 * @param subject The security context.
	 * @param cxRequestInfo ConnectionRequest specific information.
	 * @return A connection instance. In this case just return itself.
	 * @throws ResourceException if connection is not setup successfully.
	 */
	@Override
	public Object getConnection(Subject subject, ConnectionRequestInfo cxRequestInfo)
			throws ResourceException {
		// The check runs outside the lock, and only the setup itself is synchronized on this
		// connection. By default no setup is required.
		if (setupRequiredBeforeConnectionUse(subject, cxRequestInfo)) {
			synchronized (this) {
				setupConnectionBeforeUse(subject, cxRequestInfo);
			}
		}
		// The managed connection serves as its own connection handle.
		return this;
	}

	/**
	 * Fires a connection closed event to the registered listeners.
	 */
	public void processConnectionHandleCloseEvent() {
		ConnectionEvent event = CloudstreamConnectionEventManager.createEvent(this,
				ConnectionEvent.CONNECTION_CLOSED, this);
		fireConnectionEvent(event);
	}

	/**
	 * Clean up this connection after use, if cleanup is required.
	 */
	@Override
	public void cleanup() throws ResourceException {

		// Cleanup is required by default. Each cleanup releases the resources held from the
		// backend's last invocation.
		if (cleanupRequiredAfterConnectionUse()) {
			synchronized (this) {
				cleanupConnectionAfterUse();
			}
		}

	}

	/**
	 * This method fires a connection event to notify listeners that this
	 * connection is closed.
	 */
	@Override
	public void close() throws ResourceException {
		// Closing only notifies the listeners; the backend connection stays open until destroy().
		processConnectionHandleCloseEvent();
	}

	/**
	 * Destroys this connection.
	 */
	@Override
	public void destroy() throws ResourceException {
		synchronized (this) {
			destroyConnection();
		}
	}

	/**
	 * Local transactions are not supported.
	 *
	 * @throws ResourceException always, since local transactions are not supported in this resource adapter
	 */
	@Override
	public LocalTransaction getLocalTransaction() throws ResourceException {
		throw new NotSupportedException(this.getClass().getName() + ".getLocalTransaction()");
	}

	/**
	 * XA resources are not supported.
	 *
	 * @throws ResourceException always, since XA resource is not supported on JCA resource adapter
	 */
	@Override
	public XAResource getXAResource() throws ResourceException {
		throw new NotSupportedException(this.getClass().getName() + ".getXAResource()");
	}

	/**
	 * Add an event listener to the connection.
	 *
	 * @param e
	 *            is the connection event listener to add.
	 */
	@Override
	public void addConnectionEventListener(ConnectionEventListener e) {
		// A null listener is ignored, and a listener that is already registered is not added a
		// second time. This means each event reaches a listener only once.
		if (e == null) {
			return;
		}
		if(!_connectionEventListeners.contains(e)) {
			_connectionEventListeners.add(e);
		}

	}

	/**
	 * Remove an event listener from the connection.
	 *
	 * @param e
	 *            is the connection event listener to remove.
	 */
	@Override
	public void removeConnectionEventListener(ConnectionEventListener e) {
		// Removing a null listener, or one that is not registered, has no effect.
		if (e == null) {
			return;
		}
		_connectionEventListeners.remove(e);
	}

	/**
	 * Inform listeners that an event has occurred. This could be a connection
	 * error or the connection was closed.
	 *
	 * @param event
	 *            is the connection event to notify listeners of.
	 */
	public void fireConnectionEvent(ConnectionEvent event) {
		// A null event is ignored.
		if (event == null) {
			return;
		}
		ConnectionEventListener listener;

		switch (event.getId()) {
		case ConnectionEvent.CONNECTION_CLOSED:
			// Only this close branch synchronizes on the list. The other event types iterate their
			// snapshot without locking.
			synchronized (_connectionEventListeners) {
				// The CopyOnWriteArrayList iterator walks a snapshot, so removing the listener
				// inside the loop is allowed and no listener is skipped. Each listener gets
				// exactly one close event and is then unregistered; it has to be added again to
				// hear later events.
				for (Iterator<ConnectionEventListener> i = _connectionEventListeners.iterator(); i.hasNext();) {
					listener = i.next();
					listener.connectionClosed(event);
					removeConnectionEventListener(listener);
				}
			}
			break;
		case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
			for (Iterator<ConnectionEventListener> i = _connectionEventListeners.iterator(); i.hasNext();) {
				listener = i.next();
				listener.localTransactionStarted(event);
			}
			break;
		case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
			for (Iterator<ConnectionEventListener> i = _connectionEventListeners.iterator(); i.hasNext();) {
				listener = i.next();
				listener.localTransactionCommitted(event);
			}
			break;
		case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
			for (Iterator<ConnectionEventListener> i = _connectionEventListeners.iterator(); i.hasNext();) {
				listener = i.next();
				listener.localTransactionRolledback(event);
			}
			break;
		case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
			for (Iterator<ConnectionEventListener> i = _connectionEventListeners.iterator(); i.hasNext();) {
				listener = i.next();
				listener.connectionErrorOccurred(event);
			}
			break;
		// Unknown event ids are ignored.
		default:
		}
	}

	/**
	 * A method to return the log writer associated with this
	 * Managed Connection.
	 *
	 * @return The log writer associated with this Managed Connection.
	 */
	@Override
	public PrintWriter getLogWriter() {
		return _logWriter;
	}

	/**
	 * Set the log writer interface for this Managed Connection instance.
	 *
	 * @param out
	 *            is the log interface to associate with this Managed Connection.
	 */
	@Override
	public void setLogWriter(PrintWriter out) {
		_logWriter = out;
	}

	/**
	 * Set the reference to the Managed Connection Factory which is the Object
	 * that created this instance of this Managed Connection class instance.
	 *
	 * @param factory
	 *            is the Managed Connection Factory that created this Managed
	 *            Connection.
	 */
	public void setFactory(CloudstreamManagedConnectionFactory factory) {
		_factory = factory;
	}

	/**
	 * Return the Managed Connection Factory which created this instance of
	 * this Managed Connection class instance.
	 *
	 * @return The Managed Connection Factory which created this instance.
	 */
	public CloudstreamManagedConnectionFactory getFactory() {
		return _factory;
	}

	/**
	 * Tells whether the connection needs initialization.
	 *
	 * By default, the initialization method has no code and returns TRUE.
	 *
	 * @return TRUE if the connection needs initialization now. FALSE otherwise.
	 */
	protected boolean initializationRequired() {
		return true;
	}

	/**
	 * Once the initialization of a connection is required, this protected
	 * method will be invoked to do the necessary initialization by running
	 * the startup sequence.
	 *
	 * @param subject
	 *            is the Subject Object that has the security context based on
	 *            which this connection is to be created.
	 * @param cxRequestInfo
	 *            contains any additional information specific to a given
	 *            connection that needs to be used.
	 * @throws ResourceException if Connection could not be initialized
	 */
	protected void initializeConnection(Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {

		try {
			invokeStartupSequence();
		} catch (IOException ioe) {
			// Only IOException is wrapped here. A DetailedException from the startup sequence
			// propagates unchanged.
			throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0045").getMessage(), ioe);
		} finally{
            // Resources from the last invocation are released whether login succeeds or fails. The
            // null check covers the case where no backend connection has been set yet.
            if(backendConnection !=null){
			    backendConnection.releaseResourcesFromLastInvocation();
            }
		}
	}

    /**
     * Calls the startup /login sequence remote call
     * @throws DetailedException
     * @throws IOException
     */
	private void invokeStartupSequence() throws DetailedException, IOException {
		ICloudStreamsLogger.connectionLogger.trace("0502.0051", getLoggableName());
		CloudStreamsConnectionMetadataService connectionMetadataService=_factory.getConnectionMetadataService();
		List<InteractionType> startOperations = connectionMetadataService.getConnectionOperations(CONNECTION_START_SEQUENCE);
		ICloudstreamHandler handler = null;
        CloudStreamsMessage responseMessage=null;
		// Start operations run in model order, and the first fault stops the remaining ones.
		// Session handling runs only after every operation succeeds. An empty "start" list makes
		// no remote calls, but the session is still managed.
		for (InteractionType operation : startOperations) {
			try {
				// A new handler is fetched for each start operation. The shutdown sequence fetches
				// one handler and reuses it for all stop operations.
				handler = connectionMetadataService.getConnectionHandler();
			} catch (CloudStreamsConnectorException cce) {
				throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0057",
						new String[] { getFactory().getNodeName() }).getMessage(), cce);
			}
			CloudStreamsMessage loginRequest = handler.createRequest(connectionMetadataService.getConnectorModel(), operation);
			prepareRequest(operation, loginRequest, handler, connectionMetadataService);
			responseMessage = handler.invokeOperation(loginRequest, backendConnection, _factory.getBackEndConnManager(),operation);
			// Response mappings are applied before the fault check, so OUT mappings also run on a
			// fault response.
			processResponse(responseMessage, operation, handler, connectionMetadataService);
            if(responseMessage.isFault()){
                throw new DetailedException(responseMessage.getFaultString());
            }
		}
		manageSession();
		ICloudStreamsLogger.connectionLogger.trace("0502.0053", getLoggableName());
	}

    /**
     * Calls the stop /logout sequence remote call
     * @throws DetailedException
     * @throws IOException
     */
    private void invokeShutdownSequence() throws DetailedException, IOException {
        ICloudStreamsLogger.connectionLogger.trace("0502.0052", getLoggableName());
        CloudStreamsConnectionMetadataService connectionMetadataService=_factory.getConnectionMetadataService();
        ICloudstreamHandler handler = null;
        try {
            handler = connectionMetadataService.getConnectionHandler();
        } catch (CloudStreamsConnectorException cce) {
            throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0057",
                    new String[] { getFactory().getNodeName() }).getMessage(), cce);
        }
        // The "stop" operations follow the same pattern as the start operations: prepare, invoke,
        // map the response, then stop at the first fault.
        List<InteractionType> startOperations = connectionMetadataService.getConnectionOperations(CONNECTION_STOP_SEQUENCE);
        CloudStreamsMessage responseMessage=null;
        for (InteractionType operation : startOperations) {
            CloudStreamsMessage logoutRequest = handler.createRequest(connectionMetadataService.getConnectorModel(), operation);
            prepareRequest(operation, logoutRequest, handler, connectionMetadataService);
            responseMessage = handler.invokeOperation(logoutRequest, backendConnection, _factory.getBackEndConnManager(),operation);
            processResponse(responseMessage, operation, handler, connectionMetadataService);
            if(responseMessage.isFault()){
                throw new DetailedException(responseMessage.getFaultString());
            }
        }
        ICloudStreamsLogger.connectionLogger.trace("0502.0054", getLoggableName());
    }

	/**
	 * Starts session tracking after login, unless the session manager handles sessions automatically.
	 * The configured session expiry is given in minutes.
	 */
	private void manageSession() {
		CloudStreamsSessionManager sessionManager = getFactory().getSessionManager();
		// Auto session managers track sessions themselves, so nothing is set up for them. With no
		// session manager at all, this method also does nothing.
		if (sessionManager != null && sessionManager instanceof CloudStreamsAutoSessionManager) {
			return;
		}
		if (sessionManager != null) {
			long loginTime = System.currentTimeMillis();
			ICloudStreamsLogger.connectionLogger.trace("0502.0218", loginTime);
			// This runs before the expiry time is set, so it must not depend on the expiry value.
			sessionManager.updateSessionTime(true);
			IData connectionMgrProperties = null;
			connectionMgrProperties = getFactory().getConnectionManagerProperties();
			// The sessionExpiry property must be stored as a numeric String. A missing or
			// non-numeric value throws NumberFormatException, and that aborts the startup sequence
			// after login has already succeeded.
			long sessionSecondValid = new Long((String) ValuesEmulator
					.get(connectionMgrProperties, CM_SESSION_MGMT_TIMEOUT));
			ICloudStreamsLogger.connectionLogger.trace("0502.0219", sessionSecondValid);
			// The configured sessionExpiry is in minutes and is converted to milliseconds here,
			// e.g. 30 becomes 30 * 60 * 1000 = 1,800,000. Despite its name, sessionSecondValid
			// holds minutes before this line.
			sessionSecondValid = (sessionSecondValid * 60l * 1000l);
			sessionManager.setSessionExpiryTime(sessionSecondValid);
			// A timeout type of "idle" is taken to mean the manager is a
			// CloudStreamsIdleSessionManager; the cast depends on that pairing. The second update
			// runs only while the last activity time is still 0.
			if (sessionManager.getTimeoutType().equals("idle")
					&& ((CloudStreamsIdleSessionManager) sessionManager).getLastActivityTime() == 0) {
				sessionManager.updateSessionTime(false);
				ICloudStreamsLogger.connectionLogger.trace("0502.0220");
			}
		}
	}

    /**
     * Applies defined static mappings on the request message
     * @param operation
     * @param requestMessage
     * @param handler
     * @param metadataService
     * @throws DetailedException
     */
	private void prepareRequest(InteractionType operation, CloudStreamsMessage requestMessage, ICloudstreamHandler handler, CloudStreamsConnectionMetadataService metadataService) throws DetailedException {
		IConfigurationManager configMgr = _factory.getBackEndConnManager().getConfigManager();
		IConnectionConfiguration connCfg=configMgr.getConfigurationInstance(_factory.getNodeName());
		final Set<MapType> interactionMappingMetadata = CloudstreamModelAccessor.getInteractionMappingMetadata(operation, "IN");
		// The handler receives its own insertion-ordered copy of the IN mappings, so the mappings
		// are applied in the order the model returns them.
		Set<MapType> orderedMapping = new LinkedHashSet<MapType>(interactionMappingMetadata);
		handler.prepareMessageForInvocation(backendConnection, requestMessage, connCfg, orderedMapping, metadataService);
	}

    /**
     * Applies defined static mappings on passed response message
     * @param responseMessage
     * @param operation
     * @param handler
     * @param metadataService
     * @throws DetailedException
     */
	private void processResponse(CloudStreamsMessage responseMessage, InteractionType operation, ICloudstreamHandler handler, CloudStreamsConnectionMetadataService metadataService) throws DetailedException {
		// The OUT mappings are passed to the handler as returned, without copying.
		Set<MapType> interactionMappingMetadata = CloudstreamModelAccessor.getInteractionMappingMetadata(operation, "OUT");
		IConfigurationManager configMgr = _factory.getBackEndConnManager().getConfigManager();
		IConnectionConfiguration connCfg=configMgr.getConfigurationInstance(_factory.getNodeName());
		handler.processResponse(responseMessage, backendConnection, connCfg, interactionMappingMetadata, _factory.getConnectionMetadataService().getConnectorModel(), operation, metadataService);
	}

	/**
	 * If the connection instance requires setup every time a connection is used then this method must
	 * be overridden to return TRUE.
	 *
	 * On return of TRUE, the setupConnectionBeforeUse method will always be called.
	 *
	 *  @param subject
	 *            is the Subject Object that has the security context.
	 * @param cxRequestInfo
	 *            contains any additional information specific to a given
	 *            connection that needs to be used.
	 * @return A value of TRUE indicates that the connection needs a setup step
	 *         before use. FALSE by default.
	 */
	protected boolean setupRequiredBeforeConnectionUse(Subject subject, ConnectionRequestInfo cxRequestInfo) {
		return false;
	}

	/**
	 * Called from getConnection() when setupRequiredBeforeConnectionUse() returns TRUE.
	 * By default, this method does nothing.
	 *
	 * @param subject
	 *          is the Subject Object that has the security context.
	 * @param cxRequestInfo
	 *          provides any additional information specific to a given connection that needs to be used / acted upon.
	 */
	protected void setupConnectionBeforeUse(Subject subject, ConnectionRequestInfo cxRequestInfo) 
			throws ResourceException {
	}

	/**
	 * If the connection instance requires that its cleanupConnectionAfterUse() be called on cleanup,
	 * then this method must return TRUE.
	 *
	 * @return TRUE by default
	 */
	protected boolean cleanupRequiredAfterConnectionUse() {
		return true;
	}

	/**
	 * Releases the resources the backend connection held from its last invocation.
	 *
	 * @throws ResourceException if failed to cleanup connection after use
	 */
	protected void cleanupConnectionAfterUse() throws ResourceException {
		// The backend connection must be set before cleanup is called, because it is used here
		// without a null check.
		backendConnection.releaseResourcesFromLastInvocation();
	}

	/**
	 * Runs the shutdown sequence if the factory's pool is being destroyed and
	 * releases the resources held by the backend connection. Failures are logged.
	 *
	 * @throws ResourceException if failed to release connection held resources
	 */
	protected void destroyConnection() throws ResourceException {
		try {
			// The logout sequence runs only when the factory is tearing down its pool. Otherwise
			// destroying a connection just releases its resources.
			if (_factory.isDestroyPool()) {
                invokeShutdownSequence();
			}
		} catch (Exception e){
            ICloudStreamsLogger.connectionLogger.error("0502.0047", new String[] { getLoggableName(), e.getLocalizedMessage()}, e);
        } finally {
            if(backendConnection !=null){
                backendConnection.releaseResourcesFromLastInvocation();
            }
        }
	}

	/**
	 * Default behaviour is to provide TRUE, implying that this connection can be
	 * reused for any connection request.
	 *
	 * @param  subject
	 *            is the Subject Object that has the security context.
	 * @param cxRequestInfo
	 *            contains any additional information specific to a given
	 *            connection that needs to be used.
	 * @return A value of TRUE indicates that this connection matches and so can
	 *         be reused. FALSE indicates that a connection is not reusable.
	 */
	protected boolean connectionMatches(Subject subject, ConnectionRequestInfo cxRequestInfo) {
		return true;
	}

	/**
	 * Handles are never reassigned, so associating a connection does nothing.
	 */
	@Override
	public void associateConnection(Object paramObject) throws ResourceException {
	}
}
