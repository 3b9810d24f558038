/*
 * Holds the contents of a soap-connector XML element, read and written by JAXB straight through
 * its fields: a property list, an optional handler, connection, service and listener lists, and
 * id, version and group attributes. Each list getter creates an empty list when the field is null
 * and returns the stored list itself, so callers can add to it without a null check and their
 * changes stay on this object. The setters replace the stored reference outright. getProperty
 * searches the property list by name.
 */
package com.zallador.cloudstreams.metadata.handler.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for WSDL11ConnectorType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="WSDL11ConnectorType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://www.zallador.com/cloudstreams/metadata/handler/model}CSObjectType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="properties" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}PropertyType" minOccurs="0"/&gt;
 *         &lt;element name="handler" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}HandlerType" minOccurs="0"/&gt;
 *         &lt;element name="connections" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}ConnectionType" maxOccurs="unbounded"/&gt;
 *         &lt;element name="services" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}ServiceType" maxOccurs="unbounded"/&gt;
 *         &lt;element name="listeners" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}ListenerType" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="group" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WSDL11ConnectorType", propOrder = { "properties", "handler",
		"connections", "services", "listeners" })
@XmlRootElement(name = "soap-connector")
public class WSDL11ConnectorType extends CSObjectType implements
		CloudStreamsConnectorType, ConnectorType {

	// Because field access is declared, JAXB reads and writes these fields directly and never goes
	// through the lazy getters, so a field can still be null after unmarshalling when its wrapper
	// element is absent.
	@XmlElementWrapper(name = "properties")
	@XmlElement(name = "property", required = false)
	protected List<PropertyType> properties;
	@XmlElement(name = "handler")
	protected HandlerType handler;
	@XmlElementWrapper(name = "connections")
	@XmlElement(name = "connection", required = true)
	protected List<ConnectionType> connections;
	@XmlElementWrapper(name = "services")
	@XmlElement(name = "service", required = true)
	protected List<ServiceType> services;
	@XmlElementWrapper(name = "listeners")
	@XmlElement(name = "listener", required = false)
	protected List<ListenerType> listeners;
	@XmlAttribute(name = "id", required = true)
	protected String id;
	@XmlAttribute(name = "version")
	protected String version;
	@XmlAttribute(name = "group")
	protected String group;

	@Override
	public List<PropertyType> getProperties() {
		// A fresh empty list is created here, so this getter never returns null, even right after
		// setProperties(null).
		if (properties == null) {
			properties = new ArrayList<PropertyType>();
		}
		return this.properties;
	}

	@Override
	public void setProperties(List<PropertyType> value) {
		// Stores the given reference as is; a null here is turned back into an empty list on the
		// next getProperties call.
		this.properties = value;
	}

	public PropertyType getProperty(String name) {
		// Going through getProperties means an absent list just gives an empty loop, and that
		// empty list stays on the field afterwards.
		for (PropertyType propertyType : getProperties()) {
			// The match is exact and case-sensitive, and the first hit wins. With two properties
			// named "timeout", only the earlier one in list order is ever returned. When nothing
			// matches, the method falls through to null.
			if (propertyType.getName().equals(name)) {
				return propertyType;
			}
		}
		return null;
	}

	@Override
	public List<ConnectionType> getConnections() {
		// Same lazy pattern as getProperties, so callers can add connections without creating the
		// list first.
		if (connections == null) {
			connections = new ArrayList<ConnectionType>();
		}
		return this.connections;
	}

	@Override
	public void setConnections(List<ConnectionType> value) {
		// Replaces the list reference; a null is turned back into an empty list by the next
		// getConnections call.
		this.connections = value;
	}

	@Override
	public List<ServiceType> getServices() {
		if (services == null) {
			// Services are created lazily in the same way, and the returned list is the stored
			// one.
			services = new ArrayList<ServiceType>();
		}
		return this.services;
	}

	@Override
	public void setServices(List<ServiceType> value) {
		this.services = value;
	}

	@Override
	public List<ListenerType> getListeners() {
		if (listeners == null) {
			// Listeners are optional, so this empty default is common; adding to the returned list
			// adds to this connector.
			listeners = new ArrayList<ListenerType>();
		}
		return this.listeners;
	}

	@Override
	public void setListeners(List<ListenerType> listeners) {
		this.listeners = listeners;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String value) {
		this.id = value;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String value) {
		this.version = value;
	}

	@Override
	public String getGroup() {
		return group;
	}

	@Override
	public void setGroup(String value) {
		this.group = value;
	}

	@Override
	public HandlerType getHandler() {
		// Unlike the list getters, this has no default and returns null when no handler element
		// was read or set.
		return handler;
	}

	public void setHandler(HandlerType handler) {
		this.handler = handler;
	}

}
