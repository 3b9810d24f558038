/*
 * Gives read access to a connector definition: its id, version, group, display name and
 * description, its connections, services and listeners, and its handler, and it is also
 * Configurable.
 */
package com.zallador.cloudstreams.metadata.handler.model;

import java.util.List;

public interface CloudStreamsConnectorType extends Configurable {

	public abstract List<ConnectionType> getConnections();

	public abstract List<ServiceType> getServices();

	public abstract String getId();

	public abstract String getVersion();

	public abstract String getGroup();

	public abstract String getDisplayName();

	public abstract String getDescription();

	public abstract List<ListenerType> getListeners();
	
	public abstract HandlerType getHandler();
	
}
