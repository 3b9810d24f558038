package com.zallador.cloudstreams.plm;

import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.ServiceTypeFilter;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.plm.provider.DiscoveryInfo;
import com.wm.data.IData;

import java.util.Collection;
import java.util.Locale;

/**
 * Provider interface. A CloudStreamsProvider or Provider is the entity
 * responsible to implement the PLM of one or more CS connectors.
 *
 */
public interface CloudStreamsProvider {

	/**
	 * Get the name of the provider.
	 *
	 * @throws CloudStreamsConnectorException
	 */
	public String getProviderName() throws CloudStreamsConnectorException;

	/**
	 * Get the display name of the provider.
	 *
	 * @throws CloudStreamsConnectorException
	 */
	public String getProviderDisplayName() throws CloudStreamsConnectorException;

	/**
	 * Get the description of the provider.
	 *
	 * @param locale
	 * @throws CloudStreamsConnectorException
	 */
	public String getProviderDescription(Locale locale) throws CloudStreamsConnectorException;

	/**
	 * Get the name of the vendor.
	 *
	 * @param locale
	 * @throws CloudStreamsConnectorException
	 */
	public String getVendorName(Locale locale) throws CloudStreamsConnectorException;


	/**
	 * Get the provider version.
	 *
	 * @throws CloudStreamsConnectorException
	 */
	public String getProviderVersion() throws CloudStreamsConnectorException;

	/**
	 * Get all installed CloudStreams connectors.
	 *
	 * @throws CloudStreamsConnectorException
	 */
	public Collection<ConnectorInfo> getInstalledConnectors() throws CloudStreamsConnectorException;

	/**
	 * Get all installed CloudStreams connectors of the given type.
	 *
	 * @param connectorType
	 * @throws CloudStreamsConnectorException
	 */
	public Collection<ConnectorInfo> getInstalledConnectors(String connectorType) throws CloudStreamsConnectorException;

	/**
	 * Retrieve the list of supported service description for a specific Provider.
	 *
	 * @throws CloudStreamsConnectorException
	 */
	public Collection<DiscoveryInfo> discoverConnectors() throws CloudStreamsConnectorException;

	/**
	 * Retrieve the list of service description by the given properties.
	 *
	 * @param serviceSignature properties that the resource types should have.
	 * @throws CloudStreamsConnectorException
	 */
	public Collection<DiscoveryInfo> discoverConnectors(String[] serviceSignature) throws CloudStreamsConnectorException;


	/**
	 * Retrieve the information of a connector registered by the provider.
	 *
	 * @param connectorID
	 */
	public ConnectorInfo getConnectorInfo(String connectorID);

	/**
	 * Retrieve the connector type associated to the given connector
	 *
	 * @param connectorID
	 * @throws CloudStreamsConnectorException
	 */
	public CloudStreamsConnectorType getConnectorModel(String connectorID) throws CloudStreamsConnectorException;

	/**
	 * Deletes a connector instance
	 *
	 * @param connectionID
	 * @param doDelete
	 * @throws CloudStreamsConnectorException
	 */
	public void deleteConnector(ConnectorInfo connectionID, boolean doDelete) throws CloudStreamsConnectorException;

	/**
	 * Deletes a connector instance
	 *
	 * @param connectionID
	 * @throws CloudStreamsConnectorException
	 */
	public void deleteConnector(ConnectorInfo connectionID) throws CloudStreamsConnectorException;

	/**
	 * Enables all connections for a connector
	 *
	 * @param connectorID
	 * @throws CloudStreamsConnectorException
	 */
	public boolean enableConnector(String connectorID) throws CloudStreamsConnectorException;

	/**
	 * Disables all connections for a connector
	 *
	 * @param connectorID
	 * @throws CloudStreamsConnectorException
	 */
	public boolean disableConnector(String connectorID) throws CloudStreamsConnectorException;

	/**
	 * Retrieves information about the services supported by the connector's API
	 *
	 * @param connectorID
	 * @throws CloudStreamsConnectorException
	 */
	public IData[] getServicesInfo(String connectorID) throws CloudStreamsConnectorException;

	/**
	 * Retrieves information about the services supported by the connector's API
	 *
	 * @param connectorID
	 * @param serviceFilter
	 * @throws CloudStreamsConnectorException
	 */
	public IData[] getServicesInfo(String connectorID, ServiceTypeFilter serviceFilter) throws CloudStreamsConnectorException;

	/**
	 * Retrieves information about the interactions supported by the connector's API
	 *
	 * @param connectorID
	 * @param serviceID
	 * @param interactionFilter
	 * @throws CloudStreamsConnectorException
	 */
	public IData getServiceInteractions(String connectorID, String serviceID, InteractionTypeFilter interactionFilter) throws CloudStreamsConnectorException;

	/**
	 * Unlike most methods here, this one declares no CloudStreamsConnectorException.
	 */
	public boolean containsConnector(String connectorID);

	/**
	 * Retrieves the Metadata Handler associated to a particular connector
	 *
	 * @param connectorID
	 */
	public ConnectorResourceType getConnectorResourceType(String connectorID);

	/**
	 * Determines whether this provider allows for per-tenant isolation
	 */
	public boolean isTenantProvider();

}
