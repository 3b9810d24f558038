package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 				The ListenerType is used to define listener
 * 				parameters specific to the type of connection.
 * 			
 * 
 * <p>
 * Java class for ListenerType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ListenerType", propOrder = { "properties", "connections", "subscribers" })
public class ListenerType extends CSObjectType {

	@XmlElementWrapper(name = "properties")
	@XmlElement(name = "property")
	protected List<PropertyType> properties;
	// Marked required; getConnectionType and toIData read the first entry, so a listener needs at
	// least one connection.
	@XmlElementWrapper(name = "connections")
	@XmlElement(name = "connection", required = true)
	protected List<ConnectionType> connections;
	@XmlElement(name = "subscribers", required = true)
	protected SubscribersType subscribers;

	/**
	 * Gets the value of the properties property.
	 * 
	 * @return
	 *         the live list of {@link PropertyType }
	 *         
	 */
	public List<PropertyType> getProperties() {
		if (this.properties == null) {
			this.properties = new ArrayList<>();
		}

		return this.properties;
	}

	/**
	 * Sets the value of the properties property.
	 * 
	 * @param value
	 *            list of {@link PropertyType }
	 *            
	 */
	public void setProperties(List<PropertyType> value) {
		this.properties = value;
	}

	public PropertyType getProperty(String name) {
		for (PropertyType propertyType : getProperties()) {
			if (propertyType.getName().equals(name))
				return propertyType;
		}

		return null;
	}

	/**
	 * Gets the value of the connections property.
	 * 
	 * @return
	 *         the live list of {@link ConnectionType }
	 *         
	 */
	public List<ConnectionType> getConnections() {
		if (this.connections == null) {
			this.connections = new ArrayList<>();
		}

		return this.connections;
	}

	/**
	 * Sets the value of the connections property.
	 * 
	 * @param value
	 *            list of {@link ConnectionType }
	 *            
	 */
	public void setConnections(List<ConnectionType> value) {
		this.connections = value;
	}

	/**
	 * Gets the value of the subscribers property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link SubscribersType }
	 *         
	 */
	public SubscribersType getSubscribers() {
		return subscribers;
	}

	/**
	 * Sets the value of the subscribers property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link SubscribersType }
	 *            
	 */
	public void setSubscribers(SubscribersType value) {
		this.subscribers = value;
	}

	/**
	 * The selected connection type
	 */
	public String getConnectionType() {
		// Reads the field directly rather than through getConnections. It throws
		// NullPointerException when no connections element was loaded and
		// IndexOutOfBoundsException when the list is empty. Only the first connection is used.
		return connections.get(0).getType();
	}
	
	/**
	 * The connection type display name
	 */
	public String getConnectionTypeDisplayName() {
		return connections.get(0).getTypeDisplayName();
	}

	/**
	 * Returns the listener IData with its connection and properties.
	 * 
	 * @param includeSubscribers
	 *            Indicates if all the subscribers should be included.
	 */
	public IData toIData(boolean includeSubscribers) {
		// Get the listener properties
		IData listenerIdata = super.toIData();
		
		// Connection definition
		IData connection = IDataFactory.create();
		// Always runs, so serializing a listener without connections fails here even when
		// includeSubscribers is false.
		ValuesEmulator.put(connection, "type", getConnectionType()); 
		ValuesEmulator.put(connection, "typeDisplayName", getConnectionTypeDisplayName());
		ValuesEmulator.put(listenerIdata, "connection", connection);
		
		// Properties definition
		if (properties != null && properties.size() > 0) {
			// Empty or missing properties add no "properties" key.
			IData[] idataProps = new IData[properties.size()];
			int i = 0;
			for (PropertyType propertyType : properties) {
				idataProps[i++] = propertyType.toIData();
			}
			ValuesEmulator.put(listenerIdata, "properties", idataProps);
		}

		// Skipped when subscribers are absent, even if includeSubscribers is true. Each key holds
		// the part of the subscribers selected by its SubscriberEnums value.
		if (subscribers != null && includeSubscribers) {
			ValuesEmulator.put(listenerIdata, "lookups", subscribers.toIData(SubscriberEnums.LOOKUPS));
			ValuesEmulator.put(listenerIdata, "mappings", subscribers.toIData(SubscriberEnums.MAPPINGS));
			ValuesEmulator.put(listenerIdata, "headers", subscribers.toIData(SubscriberEnums.HEADERS));
			ValuesEmulator.put(listenerIdata, "parameters", subscribers.toIData(SubscriberEnums.PARAMETERS));
			ValuesEmulator.put(listenerIdata, "subscribers", subscribers.toIData(SubscriberEnums.SUBSCRIBER));
		}

		return listenerIdata;
	}

}
