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
 * The entire Rest connector
 *
 */
@XmlRootElement(name = "rest-connector")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name= "RestConnectorType", propOrder = {
    "properties",
    "handler",
    "connections",
    "services",
    "listeners"
})
public class RestConnectorType extends CSObjectType implements CloudStreamsConnectorType, ConnectorType {

    // The properties, connections, services and listeners lists each sit inside a wrapper element
    // of the same plural name.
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
    // id is required by the binding, but nothing here checks it, so getId can return null.
    @XmlAttribute(name = "id", required = true)
    protected String id;
    @XmlAttribute(name = "version")
    protected String version;
    @XmlAttribute(name = "group")
    protected String group;

    /**
     * Non-reflection attributes at a connector level
     *
     * @return List of parameters
     */
    @Override
    public List<PropertyType> getProperties() {
        // Like the other list getters here, this creates the list on first access. Callers never
        // see null and can add directly, and a setter given null is undone by the next get.
        if (properties == null) {
            properties = new ArrayList<PropertyType>();
        }
        return this.properties;
    }

    /**
     * Get the property object for the property name
     *
     * @param name the property name
     * @return the property with the matching name or null if no matching property exists
     */
    public PropertyType getProperty(String name) {
        // The first property with a matching name wins, in list order, and null is returned when
        // none match. The call also creates an empty properties list if there was none.
        for (PropertyType propertyType : getProperties())
        {
            if (propertyType.getName().equals(name))
            {
                return propertyType;
            }
        }
        return null;
    }

    /**
     * Set the Parameter objects for Connector
     *
     * @param value List
     */
    @Override
    public void setProperties(List<PropertyType> value) {
        // The list is stored as given, and a null list is replaced lazily on the next
        // getProperties call.
        this.properties = value;
    }

    /**
     *  Connection objects
     *
     * @return List of Connections
     */
    @Override
    public List<ConnectionType> getConnections() {
        if (connections == null) {
            connections = new ArrayList<ConnectionType>();
        }
        return this.connections;
    }

    /**
     * Set the Connection objects for Connector
     *
     * @param value List
     */
    @Override
    public void setConnections(List<ConnectionType> value) {
        this.connections = value;
    }

    /**
     *
     * Returns the Services offered by Connector
     *
     * @return List of Services
     */
    @Override
    public List<ServiceType> getServices() {
        if (services == null) {
            services = new ArrayList<ServiceType>();
        }
        return this.services;
    }

    /**
     * Set the Service objects for Connector
     *
     * @param value List
     */
    @Override
    public void setServices(List<ServiceType> value) {
        this.services = value;
    }

    /**
     * Returns Listeners in Connector
     * 
     * @return List of Listeners
     */
    @Override
    public List<ListenerType> getListeners() {
        if (listeners == null) {
            listeners = new ArrayList<ListenerType>();
        }
        return this.listeners;
    }

    /**
     * Set the Listener objects for Connector
     * 
     * @param listeners List
     */
    @Override
    public void setListeners(List<ListenerType> listeners) {
        this.listeners = listeners;
    }

    /**
     * Returns Connector ID
     * 
     * @return Id
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Sets Connector ID
     * 
     * @param value Connector ID
     */
    @Override
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Returns Connector version
     * 
     * @return Connector version
     */
    @Override
    public String getVersion() {
        return version;
    }
    /**
     * Sets Connector version
     * 
     * @param value Connector version
     */
    @Override
    public void setVersion(String value) {
        this.version = value;
    }
    /**
     * Returns Connector Group
     * 
     * @return Connector Group
     */
    @Override
    public String getGroup() {
        return group;
    }
    /**
     * Sets Connector Group
     * 
     * @param value Connector Group
     */
    @Override
    public void setGroup(String value) {
        this.group = value;
    }

    /**
     * @return the handler
     */
    @Override
    public HandlerType getHandler() {
        return handler;
    }

    /**
     * @param handler the handler to set
     */
    public void setHandler(HandlerType handler) {
        this.handler = handler;
    }
}
