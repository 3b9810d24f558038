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
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * This helper class is used to get the connection via the connection pool. This
 * class implements a listener on the WM Server that will release the connection
 * object back to the connection pool, once the service finishes it execution
 * (either by completing its execution or by failing).
 */
public class CloudStreamsConnectionHelper {

	/**
	 * Helper class that will get the connection details from the pool.
	 * 
	 * @param cloudConnectionDataNode
	 *            the cloudstreams connection data node.
	 * @return a CloudstreamManagedConnection object.
	 * 
	 * @throws ResourceException
	 *             if any exceptions present.
	 * @throws ServerException
	 *             if any exceptions present.
	 */
	public static CloudstreamManagedConnection getConnection(CloudstreamConnectionDataNode cloudConnectionDataNode)
			throws ResourceException, ServerException {

		// This is the method that will get the connection

		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",
				new String[] { "Thread Id [" + Thread.currentThread().getId() + "] with thread hash code ["
						+ Thread.currentThread().hashCode()
						+ "] : CloudStreamsConnectionHelper.getConnection(CloudstreamConnectionDataNode) is called" });

		// The node name is the key for the one connection per alias kept in the current
		// invocation.
		String connectionAlias = cloudConnectionDataNode.getNodeName();

		// Get the invoke state.
		InvokeState invokeState = InvokeState.getCurrentState();

		if (invokeState == null) {
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",
					new String[] { "Thread Id [" + Thread.currentThread().getId() + "] with thread hash code ["
							+ Thread.currentThread().hashCode() + "] : No invoke state attached to current thread" });

			// The new state is attached to the current thread, whether or not it is a ServerThread.
			invokeState = InvokeState.create();
			Thread currentThread = Thread.currentThread();
			if (currentThread instanceof ServerThread) {
				((ServerThread) currentThread).setInvokeState(invokeState);
			} else {
				InvokeState.setCurrentState(invokeState);
			}
		}

		// Get the private data from the invoke state, i.e. this is our
		// connection containter.
		CloudStreamsServiceInvokeState serviceInvokeState = (CloudStreamsServiceInvokeState) invokeState
				.getPrivateData(CloudStreamsServiceInvokeState.CLOUDSTREAMS_SERVICE_INVOKE_STATE);// Setup
																									// connection
																									// state
		CloudstreamManagedConnection connection = null;
		if (serviceInvokeState == null) {
			// The inner classes need an enclosing instance, and a throwaway helper supplies one
			// because the helper holds no state. A fresh container is empty, so this path always
			// takes the else branch below, which stores it.
			serviceInvokeState = new CloudStreamsConnectionHelper().new CloudStreamsServiceInvokeState();
		}

		// Check if the connection is already present in the connection
		// container.
		if (serviceInvokeState.contains(connectionAlias)) {
			// A connection already taken in this invocation is reused instead of being drawn again
			// from the pool. It is refreshed first and then cleaned up before being returned.
			connection = serviceInvokeState.get(connectionAlias);
			// Refresh the access token if needed.
			connection = CloudStreamsConnectionHelper //NOSONAR
					.refreshConnectionIfRequired(connection, null, cloudConnectionDataNode);
			ICloudStreamsLogger.cloudServiceLogger
					.debug("0503.0260",
							new String[] { "Thread Id [" + Thread.currentThread().getId()
									+ "] with thread hash code [" + Thread.currentThread().hashCode()
									+ "] : Using Connection : " + connection.hashCode() });
			serviceInvokeState.put(connectionAlias, connection);

			// Clean up the connection.
			connection.cleanup();

		} else {
			// It is put into the container before the listener is registered and the container is
			// stored, so the release at service completion covers it.
			connection = CloudStreamsConnectionHelper //NOSONAR
					.createConnection(null, cloudConnectionDataNode);

			// attach cleanup to invoke state
			serviceInvokeState.put(connectionAlias, connection);

			ICloudStreamsLogger.cloudServiceLogger
					.debug("0503.0260",
							new String[] { "Thread Id [" + Thread.currentThread().getId()
									+ "] with thread hash code [" + Thread.currentThread().hashCode()
									+ "] : Created Connection : " + connection.hashCode() });
			// Listen connection finish on service completion
			ServiceCompletionImpl.getInstance()
					.addListener(new CloudStreamsConnectionHelper().new CloudStreamsServiceListener());
			// Stored under the key onServiceCompletion reads, which is how the listener finds
			// these connections.
			invokeState.setPrivateData(CloudStreamsServiceInvokeState.CLOUDSTREAMS_SERVICE_INVOKE_STATE,
					serviceInvokeState); // NOSONAR

		}
		ICloudStreamsLogger.cloudServiceLogger
				.debug("0503.0260",
						new String[] { "Thread Id [" + Thread.currentThread().getId() + "] with thread hash code ["
								+ Thread.currentThread().hashCode()
								+ "] : CloudStreamsConnectionHelper.getConnection(CloudstreamConnectionDataNode) is returning the connection "
								+ connection.hashCode() });
		return connection;
	}

	/**
	 * Create a new connection using the connection data node <code>connDataNode</code>
	 * that in turn will delegate the request to underlying managed connection factory.
	 * The connSpec can be null.
	 * 
	 * @param connSpec
	 *            the ConnectionSpec
	 * @param connDataNode
	 *            the CloudstreamConnectionDataNode object
	 * @return a {@link CloudstreamManagedConnection}
	 * @throws ResourceException
	 *             if any exceptions are present.
	 */
	private static CloudstreamManagedConnection createConnection(ConnectionSpec connSpec,
			CloudstreamConnectionDataNode connDataNode) throws ResourceException {
		// Returns null without error when the factory is not a
		// CloudstreamManagedConnectionFactory; only a missing factory throws.
		CloudstreamManagedConnection connection = null;
		if (connDataNode.getManagedConnectionFactory() != null) {
			CloudstreamManagedConnectionFactory connFactory = null;
			ManagedConnectionFactory managedConnectionFactory = connDataNode.getManagedConnectionFactory();
			if (managedConnectionFactory instanceof CloudstreamManagedConnectionFactory) {
				connFactory = (CloudstreamManagedConnectionFactory) connDataNode.getManagedConnectionFactory();
				connection = connFactory.getConnection(connSpec, connDataNode);
			}
		} else {
			throw new ResourceException("Managed connection factory is null");
		}
		return connection;
	}

	/**
	 * Method that will refresh the credential of the connection present in the connection container
	 * based on the connDataNode values.
	 * 
	 * @param conn
	 *            the CloudstreamManagedConnection object.
	 * @param connSpec
	 *            the ConnectionSpec
	 * @param connDataNode
	 *            the CloudstreamConnectionDataNode object
	 * @return a {@link CloudstreamManagedConnection}
	 * @throws ResourceException
	 *             if any exceptions are present.
	 */

	private static CloudstreamManagedConnection refreshConnectionIfRequired(CloudstreamManagedConnection conn,
			ConnectionSpec connSpec, CloudstreamConnectionDataNode connDataNode) throws ResourceException {

		// Same rule as createConnection: null for another factory type, an exception for a missing
		// factory.
		CloudstreamManagedConnection connection = null;
		if (connDataNode.getManagedConnectionFactory() != null) {
			CloudstreamManagedConnectionFactory connFactory = null;
			ManagedConnectionFactory managedConnectionFactory = connDataNode.getManagedConnectionFactory();
			if (managedConnectionFactory instanceof CloudstreamManagedConnectionFactory) {
				connFactory = (CloudstreamManagedConnectionFactory) connDataNode.getManagedConnectionFactory();
				connection = connFactory.refreshConnectionIfRequired(conn, connSpec, connDataNode);
			}
		} else {
			throw new ResourceException("Managed connection factory is null");
		}
		return connection;
	}

	/**
	 * Class that contains the connection details information.
	 * 
	 *
	 */
	class CloudStreamsServiceInvokeState {
		/**
		 * Key for this container in the invoke state's private data; getConnection and the
		 * listener must use the same key.
		 */
		public static final String CLOUDSTREAMS_SERVICE_INVOKE_STATE = "CloudStreamsServiceInvokeState";
		private Map<String, CloudstreamManagedConnection> connectionState = new HashMap<String, CloudstreamManagedConnection>();

		public void put(String alias, CloudstreamManagedConnection connection) {
			this.connectionState.put(alias, connection);
		}

		public CloudstreamManagedConnection get(String alias) {
			return connectionState.get(alias);
		}

		public boolean contains(String alias) {
			return connectionState.containsKey(alias);
		}

		/*
		 * This method will release all the connections present in the
		 * connection container back to the connection pool. This happens during
		 * service failed or service succeeded calls.
		 */
		public void releaseAll() throws ResourceException {
			for (Map.Entry<String, CloudstreamManagedConnection> entry : connectionState.entrySet()) {
				ICloudStreamsLogger.cloudServiceLogger
						.debug("0503.0260",
								new String[] { "Thread Id [" + Thread.currentThread().getId()
										+ "] with thread hash code [" + Thread.currentThread().hashCode()
										+ "] : Releasing connection object : " + entry.getValue().hashCode()
										+ " for connection alias : " + entry.getKey() });

				// A close failure is logged and skipped, so the remaining connections are still
				// released.
				try {
					CloudstreamManagedConnection connection = entry.getValue();
					connection.close();
				} catch (ResourceException e) {
					ICloudStreamsLogger.cloudServiceLogger
							.error("0503.0260", new String[] { "Thread Id ["
									+ Thread.currentThread().getId() + "] with thread hash code ["
									+ Thread.currentThread().hashCode()
									+ "] : Got ResourceException while releasing connection object : "
									+ entry.getValue().hashCode() + " for connection alias : " + entry.getKey() });

				}

			}
			// Cleared even when some closes failed, so a second release does not close anything
			// twice.
			connectionState.clear();
		}

		public void snapshot() {
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",
					new String[] { "Thread Id [" + Thread.currentThread().getId() + "] with thread hash code ["
							+ Thread.currentThread().hashCode() + "] :  Current Connection State: "
							+ connectionState.keySet() });
		}
	}

	/**
	 * Listener that will be tagged to the service to listen to success or
	 * failure of a service.
	 * 
	 *
	 */
	class CloudStreamsServiceListener implements IServiceCompletionListener {
		public int getPriorityID() {
			return 0;
		}

		public void serviceFailed(IData inputData, IData outputData) throws ServerException {
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",
					new String[] { "Thread Id [" + Thread.currentThread().getId() + "] with thread hash code ["
							+ Thread.currentThread().hashCode() + "] : Failed Service invocation notification received" });
			// Failure and success release the same way; a release failure surfaces as
			// DetailedServiceException.
			try {
				onServiceCompletion();
			} catch (ResourceException e) {
				throw new DetailedServiceException(e.getMessage());
			}
		}

		public void serviceSucceeded(IData iData) throws ServerException {
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",
					new String[] { "Thread Id [" + Thread.currentThread().getId() + "] with thread hash code ["
							+ Thread.currentThread().hashCode() + "] : Successful Service invocation notification received" });
			try {
				onServiceCompletion();
			} catch (ResourceException e) {
				throw new DetailedServiceException(e.getMessage());
			}
		}

		/**
		 * Removing the listener is the last step, so it is skipped when no invoke state is found
		 * or releaseAll throws.
		 */
		private void onServiceCompletion() throws DetailedServiceException, ResourceException {
			// On service completion, release all connections in the invoke
			// state to pool
			InvokeState invokeState = InvokeState.getCurrentState();
			if (invokeState == null) {
				throw new ResourceException("No invoke state attached to current thread.");
			}
			CloudStreamsServiceInvokeState connectionState = (CloudStreamsServiceInvokeState) invokeState
					.getPrivateData(CloudStreamsServiceInvokeState.CLOUDSTREAMS_SERVICE_INVOKE_STATE);

			if (connectionState != null) {
				connectionState.snapshot();
				connectionState.releaseAll();
			}
			// remove listener
			ServiceCompletionImpl.getInstance().removeListener(this);

		}
	}

}
