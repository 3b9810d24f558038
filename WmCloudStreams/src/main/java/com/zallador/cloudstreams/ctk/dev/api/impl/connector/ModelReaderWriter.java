/*
 * Loads a connector's metadata for editing and writes it back. The first constructor reads
 * manifest.cpd from the connector directory, asks the metadata handler named there for a read-only
 * model, and copies its header fields and lists into a new writable REST or WSDL 1.1 model. The
 * connection and service lists it takes from the read-only model are held in fields, and the
 * lookup, add and remove methods change those lists and the JAXB interaction elements inside them,
 * matching by name. save passes the writable model to the same handler. The second constructor
 * starts from a given ConnectorInfo with no read-only model, so the connection and service fields
 * start null.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connector;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.CloudstreamMetadataHandler;
import com.zallador.cloudstreams.metadata.handler.MetadataFactory;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.ConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionsType;
import com.zallador.cloudstreams.metadata.handler.model.ObjectFactory;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourcesType;
import com.zallador.cloudstreams.metadata.handler.model.RestConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationsType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.handler.model.WSDL11ConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.WrapperOperation;
import com.zallador.cloudstreams.plm.provider.Attribute;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.plm.provider.ConnectorManifest;
import com.webmethods.sc.LocalizedMessage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.xml.sax.SAXParseException;

public class ModelReaderWriter {

	ConnectorInfo connectorInfo;

	/**
	 * Null when the object is built from a ConnectorInfo; loadWritableModel then copies nothing
	 * into the writable model.
	 */
	CloudStreamsConnectorType readOnlyModel;

	ConnectorType writableModel;

	/**
	 * Taken from the read-only model's getServices after loading; addService, removeService and
	 * the lookups all work on this field.
	 */
	List<ServiceType> services;

	List<ConnectionType> connections;

	/**
	 * The steps must run in this order: the manifest names the handler and type, the handler
	 * yields the read-only model, and the writable model is filled from it.
	 */
	public ModelReaderWriter(String providerName, String connectorId, String project) throws ResourceException {
		try {
			loadConnectorInfo(providerName, connectorId, project);
			loadReadOnlyModel(this.connectorInfo);
			loadWritableModel();
			connections = this.readOnlyModel.getConnections();
			services = this.readOnlyModel.getServices();
		}
		catch (MetadataHandlerException | IOException e) {
			// When the cause is a SAX parse error, the message carries its line and column so a
			// malformed descriptor can be located; any other failure is reported with the
			// exception's own message. Both cases throw a ResourceException.
			if (e.getCause() != null && e.getCause() instanceof SAXParseException) {
				ICloudStreamsLogger.ctkLogger.error("0550.0013", e.getCause().toString(), e);
				SAXParseException saxParseException = (SAXParseException) e.getCause();
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0283", new Object[] { connectorId, saxParseException.getLineNumber(), saxParseException.getColumnNumber(), saxParseException.getLocalizedMessage() });
				throw ResourceException.createResourceLoadErrorException(ResourceType.CONNECTOR, connectorId, msg.getMessage());
			} else {
				ICloudStreamsLogger.ctkLogger.error("0550.0013", connectorId, e);
				throw ResourceException.createResourceLoadErrorException(ResourceType.CONNECTOR, connectorId, e.getLocalizedMessage());
			}
		}
	}

	public ModelReaderWriter(ConnectorInfo connectorInfo) throws IOException {
		setConnectorInfo(connectorInfo);
		loadWritableModel();
	}

	private void loadConnectorInfo(String providerName, String connectorId, String project) throws IOException {
		Path connectorDir = ConnectorUtil.getConnectorDir(providerName, project, connectorId);
		Path connectorManifestPath = connectorDir.resolve("manifest.cpd");
		ConnectorManifest connectorManifest = new ConnectorManifest(connectorManifestPath.toFile());
		// The descriptor file name is always set to <connectorId>.xml, matching the rename that
		// ConnectorUpdater performs when a connector moves.
		connectorManifest.setAttribute(Attribute.CONNECTOR_DESCRIPTOR, connectorId + ".xml");
		connectorInfo = new ConnectorInfo(connectorManifest);
		connectorInfo.setProviderPackage(providerName);
		connectorInfo.setConnectorPath(connectorDir.toFile());
		String connectorHandler = connectorManifest.getAttribute(Attribute.CONNECTOR_HANDLER);
		// Any handler name containing RestConnectorMetadataHandler marks the connector as REST,
		// and every other handler is treated as SOAP; a manifest without this attribute causes a
		// NullPointerException.
		if (connectorHandler.contains("RestConnectorMetadataHandler")) {
			connectorInfo.setTypeName("REST");
		} else {
			connectorInfo.setTypeName("SOAP");
		}
	}

	private void loadReadOnlyModel(ConnectorInfo connectorInfo) throws MetadataHandlerException, IOException {
		CloudstreamMetadataHandler metadataHandler = MetadataFactory.getInstance()
				.getMetadataHandler(connectorInfo.getMetadataHandler());
		readOnlyModel = metadataHandler.loadConnector(connectorInfo, false).getModel();
	}

	private void loadWritableModel() throws IOException {
		// A connector type other than REST, for example SOAP, gets a WSDL 1.1 writable model.
		if (connectorInfo.getConnectorType().equals("REST")) {
			writableModel = new RestConnectorType();
		} else {
			writableModel = new WSDL11ConnectorType();
		}
		if (readOnlyModel != null) {
			writableModel.setDescription(readOnlyModel.getDescription());
			writableModel.setDisplayName(readOnlyModel.getDisplayName());
			writableModel.setGroup(readOnlyModel.getGroup());
			writableModel.setId(readOnlyModel.getId());
			writableModel.setName(readOnlyModel.getName());
			writableModel.setVersion(readOnlyModel.getVersion());
			List<PropertyType> properties = readOnlyModel.getProperties();
			// Null or empty lists are left unset on the writable model instead of being set to
			// empty.
			if (properties != null && !properties.isEmpty()) {
				writableModel.setProperties(properties);
			}
			List<ConnectionType> connections = readOnlyModel.getConnections();
			if (connections != null && !connections.isEmpty()) {
				writableModel.setConnections(connections);
			}
			List<ServiceType> services = readOnlyModel.getServices();
			if (services != null && !services.isEmpty()) {
				writableModel.setServices(services);
			}
		}
	}

	public void setConnectorInfo(ConnectorInfo connectorInfo) {
		this.connectorInfo = connectorInfo;
	}

	public ConnectorInfo getConnectorInfo() {
		return connectorInfo;
	}

	public void setWritableModel(ConnectorType writableModel) {
		this.writableModel = writableModel;
	}

	public ConnectorType getWritableModel() {
		return writableModel;
	}

	public CloudStreamsConnectorType getReadOnlyModel() {
		return readOnlyModel;
	}

	// ---------------- Connection Related ----------------------//

	public List<ConnectionType> getConnections() throws MetadataHandlerException, IOException {
		return connections;
	}

	/**
	 * Linear search by exact name that returns the first match, or null if none matches; a null
	 * connectionName throws NullPointerException once the list is non-empty.
	 */
	public ConnectionType getConnectionByName(String connectionName) throws MetadataHandlerException, IOException {
		ConnectionType connectionType = null;
		if (connections != null && !connections.isEmpty()) {
			for (ConnectionType connection : connections) {
				if (connectionName.equals(connection.getName())) {
					connectionType = connection;
					break;
				}
			}
		}
		return connectionType;
	}

	public void addConnection(ConnectionType connection) throws MetadataHandlerException, IOException {
		// An existing empty list is replaced by a new one rather than added to; setConnections
		// then points the writable model at whichever list holds the connection.
		if (connections == null || connections.isEmpty()) {
			connections = new ArrayList<ConnectionType>();
		}
		connections.add(connection);
		writableModel.setConnections(connections);
	}

	/**
	 * The named connection must exist, because a null result from getConnectionByName throws
	 * NullPointerException on the next use.
	 */
	public void addConnectionStartOperation(String connectionName, SOAPOperationType soapOperationType)
			throws MetadataHandlerException, IOException {
		ObjectFactory factory = new ObjectFactory();
		ConnectionType connectionType = getConnectionByName(connectionName);
		WrapperOperation startSeq = connectionType.getStart();
		// A connection with no start sequence gets a new one, which setStart attaches after the
		// operation is appended.
		if (startSeq == null) {
			startSeq = new WrapperOperation();
		}
		List<JAXBElement<? extends InteractionType>> interactions = startSeq.getInteraction();
		// Each call appends, so adding the same operation twice leaves two entries.
		interactions.add(factory.createOperation(soapOperationType));
		connectionType.setStart(startSeq);
	}

	public void addConnectionStopOperation(String connectionName, SOAPOperationType soapOperationType)
			throws MetadataHandlerException, IOException {
		ObjectFactory factory = new ObjectFactory();
		ConnectionType connectionType = getConnectionByName(connectionName);
		WrapperOperation stopSeq = connectionType.getStop();
		if (stopSeq == null) {
			stopSeq = new WrapperOperation();
		}
		List<JAXBElement<? extends InteractionType>> interactions = stopSeq.getInteraction();
		interactions.add(factory.createOperation(soapOperationType));
		connectionType.setStop(stopSeq);
	}

	/**
	 * Same pattern as the SOAP start operation, but it wraps a REST resource element instead.
	 */
	public void addConnectionStartResource(String connectionName, RESTResourceType restResourceType)
			throws MetadataHandlerException, IOException {
		ObjectFactory factory = new ObjectFactory();
		ConnectionType resourceConnection = getConnectionByName(connectionName);
		WrapperOperation startSeq = resourceConnection.getStart();
		if (startSeq == null) {
			startSeq = new WrapperOperation();
		}
		List<JAXBElement<? extends InteractionType>> startOrStopRes = startSeq.getInteraction();
		startOrStopRes.add(factory.createResource(restResourceType));
		resourceConnection.setStart(startSeq);
	}

	public void addConnectionStopResource(String connectionName, RESTResourceType restResourceType)
			throws MetadataHandlerException, IOException {
		ObjectFactory factory = new ObjectFactory();
		ConnectionType resourceConnection = getConnectionByName(connectionName);
		WrapperOperation stopSeq = resourceConnection.getStop();
		if (stopSeq == null) {
			stopSeq = new WrapperOperation();
		}
		List<JAXBElement<? extends InteractionType>> startOrStopRes = stopSeq.getInteraction();
		startOrStopRes.add(factory.createResource(restResourceType));
		resourceConnection.setStop(stopSeq);
	}

	/**
	 * Finds the element by name in the START sequence and removes it by identity; the connection
	 * must exist and already have a start sequence.
	 */
	public void removeConnectionStartInteraction(String connectionName, String interactionName)
			throws MetadataHandlerException, IOException {
		ConnectionType resourceConnection = getConnectionByName(connectionName);
		JAXBElement<? extends InteractionType> connectionInteractionByName = getConnectionInteractionByName(
				connectionName, "START", interactionName);
		resourceConnection.getStart().getInteraction().remove(connectionInteractionByName);
	}

	public void removeConnectionStopInteraction(String connectionName, String interactionName)
			throws MetadataHandlerException, IOException {
		ConnectionType resourceConnection = getConnectionByName(connectionName);
		JAXBElement<? extends InteractionType> connectionInteractionByName = getConnectionInteractionByName(
				connectionName, "STOP", interactionName);
		resourceConnection.getStop().getInteraction().remove(connectionInteractionByName);
	}

	/**
	 * sequenceType is matched without regard to case; any other value, such as "init", leaves
	 * wrapperOprn null, so the method returns null.
	 */
	public JAXBElement<? extends InteractionType> getConnectionInteractionByName(String connectionName,
			String sequenceType, String interactionName) throws MetadataHandlerException, IOException {
		JAXBElement<? extends InteractionType> interactionType = null;
		WrapperOperation wrapperOprn = null;
		ConnectionType resourceConnection = getConnectionByName(connectionName);
		if ("START".equalsIgnoreCase(sequenceType)) {
			wrapperOprn = resourceConnection.getStart();
		} else if ("STOP".equalsIgnoreCase(sequenceType)) {
			wrapperOprn = resourceConnection.getStop();
		}
		if (wrapperOprn != null) {
			List<JAXBElement<? extends InteractionType>> interactions = wrapperOprn.getInteraction();
			for (JAXBElement<? extends InteractionType> interaction : interactions) {
				if (interactionName.equals(interaction.getValue().getName())) {
					interactionType = interaction;
					break;
				}
			}
		}
		return interactionType;
	}

	/**
	 * Removes from the connections field only and does not call setConnections, so the writable
	 * model reflects the removal only when it holds that same list.
	 */
	public ConnectionType removeConnection(String connectionName) throws MetadataHandlerException, IOException {
		ConnectionType connection = getConnectionByName(connectionName);
		if (connection != null) {
			connections.remove(connection);
		}
		return connection;

	}

	// ----------------Service Related ----------------------//

	public List<ServiceType> getServices() throws MetadataHandlerException, IOException {
		// Reads from the services field, which the add and remove methods work on.
		return this.services;
	}

	/**
	 * Reads through getServices, so it searches the same field that addService and removeService
	 * change.
	 */
	public ServiceType getServiceByName(String serviceName) throws MetadataHandlerException, IOException {
		List<ServiceType> services = getServices();
		ServiceType serviceType = null;
		if (services != null && !services.isEmpty()) {
			for (ServiceType service : services) {
				if (serviceName.equals(service.getName())) {
					serviceType = service;
					break;
				}
			}
		}
		return serviceType;
	}

	/**
	 * Follows the addConnection rule: an empty list is replaced, and the writable model is pointed
	 * at the list that holds the new service.
	 */
	public void addService(ServiceType service) {
		if (services == null || services.isEmpty()) {
			services = new ArrayList<ServiceType>();
		}
		services.add(service);

		writableModel.setServices(services);
	}

	/**
	 * Like removeConnection, it changes only the services field and does not call setServices on
	 * the writable model.
	 */
	public ServiceType removeService(String serviceName) throws MetadataHandlerException, IOException {
		ServiceType service = getServiceByName(serviceName);
		if (service != null) {
			services.remove(service);
		}
		return service;

	}

	/**
	 * The service must exist; the method returns null when the service has no interactions or no
	 * interaction has the given name.
	 */
	public JAXBElement<? extends InteractionType> getInteractionByName(String serviceName, String interactionName)
			throws MetadataHandlerException, IOException {
		JAXBElement<? extends InteractionType> interactionType = null;
		ServiceType resourceService = getServiceByName(serviceName);
		JAXBElement<? extends InteractionsType> interactions = resourceService.getInteractions();
		if (interactions != null) {
			InteractionsType interactionsValue = interactions.getValue();
			List<JAXBElement<? extends InteractionType>> interactionList = interactionsValue.getInteraction();
			for (JAXBElement<? extends InteractionType> interaction : interactionList) {
				if (interactionName.equals(interaction.getValue().getName())) {
					interactionType = interaction;
					break;
				}
			}
		}
		return interactionType;
	}

	/**
	 * The cast is unchecked, so the named interaction must exist and be a SOAP operation: a
	 * missing one throws NullPointerException and a REST resource throws ClassCastException.
	 */
	public SOAPOperationType getSOAPOperationByName(String serviceName, String operationName)
			throws MetadataHandlerException, IOException {
		SOAPOperationType soapOperation = (SOAPOperationType) getInteractionByName(serviceName, operationName)
				.getValue();
		return soapOperation;
	}

	/**
	 * Reuses the service's interactions container, which must be a RESTResourcesType, or creates
	 * one for a service that has none; the container is wrapped again with createResources on
	 * every call.
	 */
	public void addRESTResource(String serviceName, RESTResourceType restResourceType)
			throws MetadataHandlerException, IOException {
		ServiceType resourceService = getServiceByName(serviceName);
		JAXBElement<? extends InteractionsType> interactionsAsJAXB = resourceService.getInteractions();
		ObjectFactory factory = new ObjectFactory();
		RESTResourcesType restResources = null;
		if (interactionsAsJAXB != null) {
			restResources = (RESTResourcesType) interactionsAsJAXB.getValue();
		} else {
			restResources = factory.createRESTResourcesType();
		}
		JAXBElement<RESTResourceType> restResource = factory.createResource(restResourceType);
		restResources.getInteraction().add(restResource);
		resourceService.setInteractions(factory.createResources(restResources));
	}

	public void removeRESTResource(String serviceName, String resourceName)
			throws MetadataHandlerException, IOException {
		ServiceType resourceService = getServiceByName(serviceName);
		// The service must already have interactions; the element to remove is found by
		// getInteractionByName in this same list, so it is removed by identity.
		InteractionsType interactionsValue = (InteractionsType) resourceService.getInteractions().getValue();
		interactionsValue.getInteraction().remove(getInteractionByName(serviceName, resourceName));
		ObjectFactory factory = new ObjectFactory();
		// The list is wrapped again as a REST resources element, so this cast requires the service
		// to hold REST resources.
		resourceService.setInteractions(factory.createResources((RESTResourcesType) interactionsValue));
		return;
	}

	/**
	 * Mirrors addRESTResource for SOAP operations: any existing container must be a
	 * SOAPOperationsType, and the container is wrapped again with createOperations.
	 */
	public void addSOAPOperation(String serviceName, SOAPOperationType soapOperationType)
			throws MetadataHandlerException, IOException {
		ServiceType resourceService = getServiceByName(serviceName);
		JAXBElement<? extends InteractionsType> interactionsAsJAXB = resourceService.getInteractions();
		ObjectFactory factory = new ObjectFactory();
		SOAPOperationsType soapOperation = null;
		if (interactionsAsJAXB != null) {
			soapOperation = (SOAPOperationsType) interactionsAsJAXB.getValue();
		} else {
			soapOperation = factory.createSOAPOperationsType();
		}
		JAXBElement<SOAPOperationType> restResource = factory.createOperation(soapOperationType);
		soapOperation.getInteraction().add(restResource);
		resourceService.setInteractions(factory.createOperations(soapOperation));
	}

	public void removeSOAPOperation(String serviceName, String operationName)
			throws MetadataHandlerException, IOException {
		ServiceType resourceService = getServiceByName(serviceName);
		InteractionsType interactionsValue = (InteractionsType) resourceService.getInteractions().getValue();
		interactionsValue.getInteraction().remove(getInteractionByName(serviceName, operationName));
		ObjectFactory factory = new ObjectFactory();
		// The list is wrapped again as a SOAP operations element, so the service must hold SOAP
		// operations for this cast to succeed.
		resourceService.setInteractions(factory.createOperations((SOAPOperationsType) interactionsValue));
		return;
	}

	/**
	 * Only the writable model is written. Edits to connections and services reach it only through
	 * the lists that loadWritableModel and the add methods set on it.
	 */
	public void save() throws MetadataHandlerException {
		CloudstreamMetadataHandler metadataHandler = MetadataFactory.getInstance()
				.getMetadataHandler(connectorInfo.getMetadataHandler());
		metadataHandler.saveConnectorInstance(connectorInfo, writableModel, false);
	}
}
