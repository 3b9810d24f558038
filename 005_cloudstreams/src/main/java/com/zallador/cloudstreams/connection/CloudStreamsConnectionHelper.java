/*
 * Caches one managed connection per connection alias for the length of a service invocation, kept
 * as private data on the thread's InvokeState, and closes them all when the invocation ends.
 * getConnection attaches an invoke state if the thread has none. It then either reuses the cached
 * connection after the factory has had a chance to refresh it, or creates one through the alias's
 * factory and registers a completion listener. On success or failure, that listener releases every
 * cached connection and removes itself from the listener registry.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.invoke.IServiceCompletionListener;
import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ManagedConnectionFactory;

public class CloudStreamsConnectionHelper {
	/**
	 * Per-invocation map from alias to connection, stored on the InvokeState under
	 * CLOUDSTREAMS_SERVICE_INVOKE_STATE; it is a plain HashMap with no locking of its own.
	 */
	class CloudStreamsServiceInvokeState {
		public static final String CLOUDSTREAMS_SERVICE_INVOKE_STATE = "CloudStreamsServiceInvokeState";

		private Map<String, CloudstreamManagedConnection> connectionState;

		public CloudStreamsServiceInvokeState() {
			this.connectionState = new HashMap<String, CloudstreamManagedConnection>();
		}

		/**
		 * Replaces any connection already held for the alias without closing the earlier one.
		 */
		public void put(String alias, CloudstreamManagedConnection connection) {
			this.connectionState.put(alias, connection);
		}

		public CloudstreamManagedConnection get(String alias) {
			return this.connectionState.get(alias);
		}

		public boolean contains(String alias) {
			return this.connectionState.containsKey(alias);
		}

		/**
		 * A ResourceException from one close is logged and the loop goes on, so one failing close
		 * does not leave the rest open. The map is cleared afterwards regardless, so a later
		 * getConnection creates fresh connections.
		 */
		public void releaseAll() throws ResourceException {
			Iterator<Entry<String, CloudstreamManagedConnection>> it = this.connectionState.entrySet().iterator();

			while (it.hasNext()) {
				Entry<String, CloudstreamManagedConnection> entry = it.next();
				ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Thread Id ["
						+ Thread.currentThread().getId() + "] with thread hash code ["
						+ Thread.currentThread().hashCode()
						+ "] : Releasing connection object : " + entry.getValue().hashCode()
						+ " for connection alias : " + entry.getKey()});
				try {
					CloudstreamManagedConnection connection = entry.getValue();
					connection.close();
				} catch (ResourceException e) {
					ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]{"Thread Id ["
							+ Thread.currentThread().getId() + "] with thread hash code ["
							+ Thread.currentThread().hashCode()
							+ "] : Got ResourceException while releasing connection object : "
							+ entry.getValue().hashCode() + " for connection alias : " + entry.getKey()});
				}
			}
			this.connectionState.clear();
		}

		/**
		 * Logs only the aliases currently held, not the connections.
		 */
		public void snapshot() {
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Thread Id ["
					+ Thread.currentThread().getId() + "] with thread hash code ["
					+ Thread.currentThread().hashCode()
					+ "] :  Current Connection State: " + this.connectionState.keySet()});
		}
	}

	/**
	 * getConnection registers a new listener for each alias it creates a connection for. With
	 * aliases A and B in one invocation, the first listener to run closes both and clears the map,
	 * and the second finds it empty.
	 */
	class CloudStreamsServiceListener implements IServiceCompletionListener {
		/**
		 * Priority ID returned by <i>getPriorityID()</i>. It specifies the priority of notification receiving.
		 */
		private final static int PRIORITY_ID = 0;

		@Override
		public int getPriorityID() {
			return CloudStreamsServiceListener.PRIORITY_ID;
		}

		@Override
		public void serviceFailed(IData inputs, IData outputs) throws ServerException {
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Thread Id ["
					+ Thread.currentThread().getId() + "] with thread hash code ["
					+ Thread.currentThread().hashCode()
					+ "] : Failed Service invocation notification received"});
			// Any ResourceException from releasing is rethrown as a DetailedServiceException
			// carrying only its message.
			try {
				this.onServiceCompletion();
			} catch (ResourceException e) {
				throw new DetailedServiceException(e.getMessage());
			}
		}

		@Override
		public void serviceSucceeded(IData outputs) throws ServerException {
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Thread Id ["
					+ Thread.currentThread().getId() + "] with thread hash code ["
					+ Thread.currentThread().hashCode()
					+ "] : Successful Service invocation notification received"});
			try {
				this.onServiceCompletion();
			} catch (ResourceException e) {
				throw new DetailedServiceException(e.getMessage());
			}
		}

		/**
		 * Method invoked on service completion. Releases all connections held in the current invoke state
		 * and removes this listener.
		 */
		private void onServiceCompletion() throws DetailedServiceException, ResourceException {
			// Retrieve invoke state.
			InvokeState invokeState = InvokeState.getCurrentState();

			// Verify not null.
			if (invokeState == null) {
				// Throwing here skips the removeListener call below, so this listener stays
				// registered.
				throw new ResourceException("No invoke state attached to current thread.");
			}

			CloudStreamsServiceInvokeState connectionState = (CloudStreamsServiceInvokeState) invokeState
					.getPrivateData(CloudStreamsServiceInvokeState.CLOUDSTREAMS_SERVICE_INVOKE_STATE);

			// Verify the invoke state already exists.
			if (connectionState != null) {
				// A null value means nothing was cached on this state; in that case the listener
				// still removes itself.
				connectionState.snapshot();
				connectionState.releaseAll();
			}

			// Remove self from service completion listeners.
			ServiceCompletionImpl.getInstance().removeListener(this);
		}
	}

	/**
	 * Returns the connection cached for the node's alias in the current invocation, creating and
	 * caching one if the alias is not yet present. The alias is the node name, so two nodes with
	 * the same name share one cached connection.
	 */
	public static CloudstreamManagedConnection getConnection(CloudstreamConnectionDataNode cloudConnectionDataNode) throws ResourceException, ServerException {
		CloudstreamManagedConnection connection = null;

		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Thread Id ["
				+ Thread.currentThread().getId() + "] with thread hash code ["
				+ Thread.currentThread().hashCode()
				+ "] : CloudStreamsConnectionHelper.getConnection(CloudstreamConnectionDataNode) is called"});
		
		String connectionAlias = cloudConnectionDataNode.getNodeName();
		InvokeState invokeState = InvokeState.getCurrentState();

		if (invokeState == null) {
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Thread Id ["
					+ Thread.currentThread().getId() + "] with thread hash code ["
					+ Thread.currentThread().hashCode()
					+ "] : No invoke state attached to current thread"});
			// The new state is set on the current thread, whether or not it is a ServerThread,
			// which is what lets later calls in the invocation find the cached connections.
			invokeState = InvokeState.create();

			Thread currentThread = Thread.currentThread();
			if (currentThread instanceof ServerThread) {
				((ServerThread) currentThread).setInvokeState(invokeState);
			} else {
				InvokeState.setCurrentState(invokeState);
			}
		}

		CloudStreamsServiceInvokeState serviceInvokeState = (CloudStreamsServiceInvokeState) invokeState
				.getPrivateData(CloudStreamsServiceInvokeState.CLOUDSTREAMS_SERVICE_INVOKE_STATE);

		// A new state object is not stored on the invoke state yet. Because it is empty, the alias
		// check fails and the else branch stores it at the setPrivateData call.
		if (serviceInvokeState == null) {
			// The inner classes are not static, so a throwaway outer instance is needed to
			// construct them.
			serviceInvokeState = new CloudStreamsConnectionHelper().new CloudStreamsServiceInvokeState();
		}

		if (serviceInvokeState.contains(connectionAlias)) {
			connection = serviceInvokeState.get(connectionAlias);
			// The factory may hand back a different connection than the cached one; putting the
			// result back keeps the cache pointing at whatever it returned.
			connection = refreshConnectionIfRequired(connection, null, cloudConnectionDataNode);
			
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Thread Id ["
					+ Thread.currentThread().getId() + "] with thread hash code ["
					+ Thread.currentThread().hashCode()
					+ "] : Using Connection : " + connection.hashCode()});
			serviceInvokeState.put(connectionAlias, connection);
			// Only a reused connection has cleanup() called on it; a newly created one is returned
			// exactly as the factory produced it.
			connection.cleanup();
		} else {
			connection = createConnection(null, cloudConnectionDataNode);

			serviceInvokeState.put(connectionAlias, connection);
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Thread Id ["
					+ Thread.currentThread().getId() + "] with thread hash code ["
					+ Thread.currentThread().hashCode()
					+ "] : Created Connection : " + connection.hashCode()});

			ServiceCompletionImpl.getInstance()
					.addListener(new CloudStreamsConnectionHelper().new CloudStreamsServiceListener());
			// Storing the same state object again on later aliases just overwrites the entry with
			// itself.
			invokeState.setPrivateData(CloudStreamsServiceInvokeState.CLOUDSTREAMS_SERVICE_INVOKE_STATE,
					serviceInvokeState);
		}

		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Thread Id ["
				+ Thread.currentThread().getId() + "] with thread hash code ["
				+ Thread.currentThread().hashCode()
				+ "] : CloudStreamsConnectionHelper.getConnection(CloudstreamConnectionDataNode) is returning the connection " + connection.hashCode()});
		
		return connection;
	}

	/**
	 * Throws when the node has no factory, and returns null when the factory is not a
	 * CloudstreamManagedConnectionFactory.
	 */
	private static CloudstreamManagedConnection createConnection(ConnectionSpec spec,
			CloudstreamConnectionDataNode connDataNode) throws ResourceException {
		CloudstreamManagedConnection connection = null;
		if (connDataNode.getManagedConnectionFactory() != null) {
			ManagedConnectionFactory managedConnectionFactory = connDataNode.getManagedConnectionFactory();

			if (managedConnectionFactory instanceof CloudstreamManagedConnectionFactory) {
				CloudstreamManagedConnectionFactory connFactory = (CloudstreamManagedConnectionFactory) connDataNode
						.getManagedConnectionFactory();
				connection = connFactory.getConnection(spec, connDataNode);
			}
		} else {
			throw new ResourceException("Managed connection factory is null");
		}
		return connection;
	}
	
	/**
	 * Follows the same factory checks as createConnection but delegates to the factory's refresh,
	 * passing the cached connection along.
	 */
	private static CloudstreamManagedConnection refreshConnectionIfRequired(CloudstreamManagedConnection conn,
			ConnectionSpec spec, CloudstreamConnectionDataNode connDataNode) throws ResourceException {
		CloudstreamManagedConnection connection = null;
		if (connDataNode.getManagedConnectionFactory() != null) {
			ManagedConnectionFactory managedConnectionFactory = connDataNode.getManagedConnectionFactory();

			if (managedConnectionFactory instanceof CloudstreamManagedConnectionFactory) {
				CloudstreamManagedConnectionFactory connFactory = (CloudstreamManagedConnectionFactory) connDataNode
						.getManagedConnectionFactory();
				connection = connFactory.refreshConnectionIfRequired(conn, spec, connDataNode);
			}
		} else {
			throw new ResourceException("Managed connection factory is null");
		}
		return connection;
	}
	
}
