/*
 * Defines the setters that fill in a connector: its identity strings (id, version, group, name,
 * display name and description) and whole replacement lists of properties, connections, services
 * and listeners.
 */
package com.zallador.cloudstreams.metadata.handler.model;

import java.util.List;

public interface ConnectorType {

	void setProperties(List<PropertyType> mergedProperties);

	void setConnections(List<ConnectionType> mergedConnections);

	void setServices(List<ServiceType> mergedServices);

	void setListeners(List<ListenerType> mergedListener);

	void setId(String string);

	void setVersion(String string);

	void setGroup(String string);

	void setName(String string);

	void setDisplayName(String string);

	void setDescription(String string);

}
