package com.zallador.cloudstreams.connection.handlers;

import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;

/**
 * Factory class to allow creation of Cloudstream Handler objects specific to
 * the supplied connector.
 * 
 * 
 */
public class ICloudstreamHandlerFactory {

	/**
	 * Not instantiable; only the static getHandler is used.
	 */
	private ICloudstreamHandlerFactory() {
	}

	/**
	 * Returns the appropriate Handler based upon the connector type
	 * of the supplied connector
	 * 
	 * @param providerName
	 *            the provider name
	 * @param connectorID
	 *            the connector ID
	 * @return implementation of the <code>ICloudstreamHandler</code> interface,
	 *         or null if the connector or its type is unknown
	 * @throws CloudStreamsConnectorException 
	 */
	public static ICloudstreamHandler getHandler(String providerName, String connectorID) throws CloudStreamsConnectorException {
		try {
			ConnectorInfo connectorInfo = CloudStreamsProviderManager.getInstance().getConnectorInfo(providerName,
					connectorID);

			if (connectorInfo == null) {
				// no such connector
				return null;
			}

			String providerType = connectorInfo.getConnectorType();

			// SOAP and REST are matched ignoring case. Any other type returns null rather than
			// throwing.
			if (providerType.equalsIgnoreCase("SOAP")) {
				// Each call creates a new handler instance.
				return new CloudstreamSOAPHandler();
			} else if (providerType.equalsIgnoreCase("REST")) {
				return new CloudStreamsRESTHandler();
			} else {
				// unknown connector type
				return null;
			}

		} catch (Exception e) {
			// Every failure, including a null connector type, is wrapped as
			// CloudStreamsConnectorException.
			throw new CloudStreamsConnectorException(e);
		}

	}

}
