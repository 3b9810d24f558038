package com.zallador.cloudstreams.metadata.handler.model;

import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.zallador.cloudstreams.metadata.model.CloudstreamsRelation;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for InteractionType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InteractionType", propOrder = { "properties", "lookups", "mappings", "parameters", "handler" })
@XmlSeeAlso({ RESTResourceType.class, SOAPOperationType.class })
public abstract class InteractionType extends CSObjectType implements CloudstreamsInteraction, Configurable {

	// The getters create these lists on first call, so after any getter runs a field may be an
	// empty list rather than null; toIData handles both.
	@XmlElementWrapper(name = "properties")
	@XmlElement(name = "property")
	protected List<PropertyType> properties;
	@XmlElementWrapper(name = "lookups")
	@XmlElement(name = "lookup")
	protected List<LookupType> lookups;
	@XmlElementWrapper(name = "mappings")
	@XmlElement(name = "map")
	protected List<MapType> mappings;
	@XmlElementWrapper(name = "parameters")
	@XmlElement(name = "parameter")
	protected List<ParameterType> parameters;
	@XmlElement(name = "handler")
	protected HandlerType handler;
	@XmlAttribute(name = "type")
	protected String type;
	// Bound to the XML attribute "isHidden", although the field itself is named hidden.
	@XmlAttribute(name = "isHidden")
	protected Boolean hidden;
	@XmlAttribute(name = "tag")
	protected String tag;
	@XmlAttribute(name = "connection-context")
	protected String connectionContext;

	/**
	 * Gets the value of the handler property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link HandlerType }
	 *         
	 */
	public HandlerType getHandler() {
		return handler;
	}

	/**
	 * Sets the value of the handler property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link HandlerType }
	 *            
	 */
	public void setHandler(HandlerType value) {
		this.handler = value;
	}

	/**
	 * Gets the value of the properties property.
	 * 
	 * @return
	 *         the live list of {@link PropertyType }
	 *         
	 */
	@Override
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

	// Returns the first property whose name equals the argument, or null if none matches; a
	// property with a null name throws NullPointerException.
	public PropertyType getProperty(String name) {
		for (PropertyType propertyType : getProperties()) {
			if (propertyType.getName().equals(name))
				return propertyType;
		}

		return null;
	}

	/**
	 * Gets the value of the lookups property.
	 * 
	 * @return
	 *         the live list of {@link LookupType }
	 *         
	 */
	public List<LookupType> getLookups() {
		if (lookups == null) {
			lookups = new ArrayList<LookupType>();
		}
		return lookups;
	}

	/**
	 * Sets the value of the lookups property.
	 * 
	 * @param value
	 *            list of {@link LookupType }
	 *            
	 */
	public void setLookups(List<LookupType> value) {
		this.lookups = value;
	}

	/**
	 * Gets the value of the mappings property.
	 * 
	 * @return
	 *         the live list of {@link MapType }
	 *         
	 */
	public List<MapType> getMappings() {
		if (this.mappings == null) {
			this.mappings = new ArrayList<>();
		}
		return this.mappings;
	}

	/**
	 * Sets the value of the mappings property.
	 * 
	 * @param value
	 *            list of {@link MapType }
	 *            
	 */
	public void setMappings(List<MapType> value) {
		this.mappings = value;
	}

	/**
	 * Gets the value of the parameters property.
	 * 
	 * @return
	 *         the live list of {@link ParameterType }
	 *         
	 */
	public List<ParameterType> getParameters() {
		if (this.parameters == null) {
			this.parameters = new ArrayList<>();
		}
		return this.parameters;
	}

	/**
	 * Sets the value of the parameters property.
	 * 
	 * @param value
	 *            list of {@link ParameterType }
	 *            
	 */
	public void setParameters(List<ParameterType> value) {
		this.parameters = value;
	}

	// Requires parameters to be non-null; only toIData calls this, and only after that check.
	private IData[] parametersIData() {

		IData[] parameterIData = new IData[parameters.size()];
		for (int i = 0; i < parameterIData.length; i++) {
			parameterIData[i] = parameters.get(i).toIData();
		}

		return parameterIData;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	@Override
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setType(String value) {
		this.type = value;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public IData toIData() {

		IData interactionIdata = super.toIData();

		IDataCursor interactionCursor = interactionIdata.getCursor();

		if (type != null)
			interactionCursor.insertAfter("type", type);

		// Properties are written under the key "settings", not "properties".
		if (properties != null && properties.size() > 0) {

			IData[] idataMappings = new IData[properties.size()];

			int i = 0;
			for (PropertyType propertyType : properties) {
				idataMappings[i++] = propertyType.toIData();
			}

			interactionCursor.insertAfter("settings", idataMappings);
		}

		// Unlike the other lists, lookups is written even when empty, producing a zero-length
		// array.
		if (lookups != null) {
			IData[] iDataLookups = new IData[lookups.size()];

			int i = 0;
			for (LookupType lookupType : lookups) {
				iDataLookups[i++] = lookupType.toIData();
			}

			interactionCursor.insertAfter("lookups", iDataLookups);
		}

		if (mappings != null && mappings.size() > 0) {

			IData[] idataMappings = new IData[mappings.size()];

			int i = 0;
			for (MapType mapType : mappings) {
				idataMappings[i++] = mapType.toIData();
			}

			interactionCursor.insertAfter("mappings", idataMappings);
		}

		if (parameters != null && parameters.size() > 0) {
			// IDataUtil.put replaces an existing "parameters" key from the base document instead
			// of adding a second one.
			IDataUtil.put(interactionCursor, "parameters", parametersIData());
		}

		if (handler != null) {
			interactionCursor.insertAfter("handler", handler.toIData());
		}

		interactionCursor.destroy();
		return interactionIdata;
	}

	/*
	 * Provide a collection of all local mappings.
	 */
	@Override
	public Collection<CloudstreamsRelation> getLocalMappings() {
		// Returns a new collection on each call, so adding to it does not change this
		// interaction's mappings.
		Collection<CloudstreamsRelation> mapTypeCollection = new ArrayList<CloudstreamsRelation>();

		if (mappings != null) {
			for (MapType mapType : mappings) {
				mapTypeCollection.add(mapType);
			}
		}

		return mapTypeCollection;
	}

	@Override
	public Collection<LookupType> getLocalLookups() {

		// When no lookups were set, this returns a fresh empty list that is not stored, so
		// anything added to it is lost; otherwise it returns the live list.
		if (lookups == null) {
			return new ArrayList<LookupType>();
		}

		return lookups;
	}

	@Override
	public boolean isHidden() {
		if (hidden == null) {
			return false;
		} else {
			return hidden;
		}
	}

	public void setIsHidden(Boolean value) {
		this.hidden = value;
	}

	@Override
	public String getConnectionContext() {
		return this.connectionContext;
	}

	public void setConnectionContext(String connectionContext) {
		this.connectionContext = connectionContext;
	}

}
