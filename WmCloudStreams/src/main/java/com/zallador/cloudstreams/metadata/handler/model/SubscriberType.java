package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper object for either subscribe or publish information
 * 
 * <p>
 * Java class for SubscriberType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="SubscriberType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://www.zallador.com/cloudstreams/metadata/handler/model}CSObjectType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="properties" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}PropertyType" minOccurs="0"/&gt;
 *         &lt;element name="lookups" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}LookupType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="mappings" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}MapType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="headers" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}HeaderType" minOccurs="0"/&gt;
 *         &lt;element name="parameters" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}ParameterType" minOccurs="0"/&gt;
 *         &lt;element ref="{http://www.zallador.com/cloudstreams/metadata/handler/model}event"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="path" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="method" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}HttpMethod" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubscriberType", propOrder = { "properties", "lookups",
		"mappings", "headers", "parameters", "event" })
public class SubscriberType extends CSObjectType {

	// Each list field is written inside a wrapper element, for example
	// <properties><property/>...</properties>. A null list writes no wrapper at all, and an empty
	// list writes an empty wrapper.
	@XmlElementWrapper(name = "properties")
	@XmlElement(name = "property", required = false)
	protected List<PropertyType> properties;
	@XmlElementWrapper(name = "lookups")
	@XmlElement(name = "lookup")
	protected List<LookupType> lookups;
	@XmlElementWrapper(name = "mappings")
	@XmlElement(name = "map")
	protected List<MapType> mappings;
	@XmlElementWrapper(name = "headers")
	@XmlElement(name = "header", required = false)
	protected List<HeaderType> headers;
	@XmlElementWrapper(name = "parameters")
	@XmlElement(name = "parameter", required = false)
	protected List<ParameterType> parameters;
	// event has no wrapper and maps directly to a single <event> element. It stays null when the
	// element is absent.
	@XmlElement(name = "event")
	protected EventType event;
	@XmlAttribute(name = "path")
	protected String path;
	@XmlAttribute(name = "method")
	protected HttpMethod method;

	/**
	 * Gets the value of the mappings property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getMappings().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link MapType }
	 * 
	 * 
	 */
	public List<MapType> getMappings() {
		// The getters never return null, but calling one turns a null field into an empty list.
		// toIData then skips that empty list, except for lookups.
		if (mappings == null) {
			mappings = new ArrayList<>();
		}
		return this.mappings;
	}

	/**
	 * Sets the structural (Service) mappings defined for this Subscriber.
	 * 
	 * @param value
	 */
	public void setMappings(List<MapType> value) {

		// Keeps the caller's list itself, so later changes to that list show up here. Null is
		// accepted, and getMappings() then replaces it with a fresh empty list.
		this.mappings = value;
	}

	/**
	 * Gets the value of the lookups property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getLookups().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link LookupType }
	 * 
	 * 
	 */
	public List<LookupType> getLookups() {
		if (lookups == null) {
			lookups = new ArrayList<>();
		}
		return this.lookups;
	}

	public void setLookups(List<LookupType> value) {
		this.lookups = value;
	}

	public List<PropertyType> getProperties() {
		if (properties == null) {
			properties = new ArrayList<>();
		}
		return this.properties;
	}

	public void setProperties(List<PropertyType> value) {
		this.properties = value;
	}

	public List<HeaderType> getHeaders() {
		if (headers == null) {
			headers = new ArrayList<>();
		}
		return this.headers;
	}

	public void setHeaders(List<HeaderType> value) {
		this.headers = value;
	}

	public List<ParameterType> getParameters() {
		if (parameters == null) {
			parameters = new ArrayList<>();
		}
		return this.parameters;
	}

	public void setParameters(List<ParameterType> value) {
		this.parameters = value;
	}

	public EventType getEvent() {
		return event;
	}

	public void setEvent(EventType value) {
		this.event = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

	// Returns the constant's name as a String, or null when unset, never the HttpMethod itself.
	// toIData relies on this so that "method" holds a plain string.
	public Object getMethod() {
		if (method != null)
			return method.name();
		else
			return method;
	}

	public void setMethod(HttpMethod value) {
		this.method = value;
	}

	// Adds this subscriber's fields to the IData built by the parent class. Keys are written in
	// this method's order, not the schema propOrder, and a null or empty value gets no key.
	@Override
	public IData toIData() {
		IData idata = super.toIData();
		IDataCursor cursor = idata.getCursor();
		if (properties != null && properties.size() > 0) {
			IData[] idataProps = new IData[properties.size()];
			int i = 0;
			for (PropertyType propertyType : properties) {
				idataProps[i++] = propertyType.toIData();
			}
			cursor.insertAfter("properties", idataProps);
		}

		if (headers != null && headers.size() > 0) {
			IData[] idataHeaders = new IData[headers.size()];
			int i = 0;
			for (HeaderType headerType : headers) {
				idataHeaders[i++] = headerType.toIData();
			}
			cursor.insertAfter("headers", idataHeaders);
		}
		if (parameters != null && parameters.size() > 0) {
			IData[] idataParams = new IData[parameters.size()];
			int i = 0;
			for (ParameterType parameterType : parameters) {
				idataParams[i++] = parameterType.toIData();
			}
			cursor.insertAfter("parameters", idataParams);
		}
		if (event != null) {
			cursor.insertAfter("event", event.toIData());
		}
		if (this.path != null) {
			cursor.insertAfter("path", this.path);
		}
		if (this.method != null) {
			cursor.insertAfter("method", this.getMethod());
		}

		// Unlike the other lists, lookups only has to be non-null. An empty list, including one
		// created by getLookups(), still writes a zero-length array under "lookups".
		if (lookups != null) {
			IData[] lookupsIData = new IData[lookups.size()];
			int i = 0;
			for (LookupType lookupType : lookups) {
				lookupsIData[i++] = lookupType.toIData();
			}
			cursor.insertAfter("lookups", lookupsIData);
		}
		if (mappings != null && mappings.size() > 0) {
			IData[] idataMappings = new IData[mappings.size()];
			int i = 0;
			for (MapType mapType : mappings) {
				idataMappings[i++] = mapType.toIData();
			}
			cursor.insertAfter("mappings", idataMappings);

		}
		// Releases the cursor before returning; the IData itself stays usable.
		cursor.destroy();
		return idata;
	}

}
