package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SubscribersType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="SubscribersType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="lookups" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}LookupType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="mappings" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}MapType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="headers" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}HeaderType" minOccurs="0"/&gt;
 *         &lt;element name="parameters" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}ParameterType" minOccurs="0"/&gt;
 *         &lt;element name="subscriber" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}SubscriberType" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubscribersType", propOrder = { "lookups", "mappings",
		"headers", "parameters", "subscriber" })
public class SubscribersType implements Iterable<SubscriberType> {

	// These four lists belong to the whole collection and sit beside the subscribers. Each
	// SubscriberType also carries its own lists of the same kinds.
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
	// Subscribers have no wrapper element: each one is a repeated <subscriber> element directly
	// under this type. There is no setter, so entries are added through getSubscriber().
	@XmlElement(name = "subscriber", required = true)
	protected List<SubscriberType> subscriber;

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
		if (mappings == null) {
			mappings = new ArrayList<>();
		}
		return this.mappings;
	}

	public void setMappings(List<MapType> value) {
		this.mappings = value;
	}

	public List<LookupType> getLookups() {
		if (lookups == null) {
			lookups = new ArrayList<>();
		}
		return this.lookups;
	}

	public void setLookups(List<LookupType> value) {
		this.lookups = value;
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

	public List<SubscriberType> getSubscriber() {
		if (subscriber == null) {
			subscriber = new ArrayList<>();
		}
		return this.subscriber;
	}

	// Converts the one list chosen by enumType into an IData array. It never returns null: a null
	// or empty list, or an unmatched constant, gives a zero-length array. A null enumType throws
	// NullPointerException from the switch.
	public IData[] toIData(SubscriberEnums enumType) {
		switch (enumType) {
		case LOOKUPS:
			if (lookups != null && lookups.size() > 0) {
				IData[] idataLookups = new IData[lookups.size()];
				int i = 0;
				for (LookupType lookupType : lookups) {
					idataLookups[i++] = lookupType.toIData();
				}
				return idataLookups;
			}
			break;

		case MAPPINGS:
			if (mappings != null && mappings.size() > 0) {
				IData[] idataMappings = new IData[mappings.size()];
				int i = 0;
				for (MapType mapType : mappings) {
					idataMappings[i++] = mapType.toIData();
				}
				return idataMappings;
			}
			break;
		case HEADERS:
			if (headers != null && headers.size() > 0) {
				IData[] idataHeaders = new IData[headers.size()];
				int i = 0;
				for (HeaderType headerType : headers) {
					idataHeaders[i++] = headerType.toIData();
				}
				return idataHeaders;
			}
			break;
		case PARAMETERS:
			if (parameters != null && parameters.size() > 0) {
				IData[] idataParams = new IData[parameters.size()];
				int i = 0;
				for (ParameterType parameterType : parameters) {
					idataParams[i++] = parameterType.toIData();
				}
				return idataParams;
			}
			break;
		case SUBSCRIBER:
			// Only null is checked here. An empty subscriber list still ends up as a zero-length
			// array, the same result as the fallback below.
			if (subscriber != null) {
				IData[] idataSubscribers = new IData[subscriber.size()];
				int i = 0;
				for (SubscriberType subscriberType : subscriber) {
					idataSubscribers[i++] = subscriberType.toIData();
				}
				return idataSubscribers;
			}
			break;
		default:
			break;

		}

		return new IData[0];
	}

	// Goes through getSubscriber(), so iterating never meets a null list, but it does create the
	// list if it was absent.
	@Override
	public Iterator<SubscriberType> iterator() {
		return getSubscriber().iterator();
	}

}
