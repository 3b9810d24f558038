package com.zallador.cloudstreams.metadata.handler.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 				The InteractionsType is used to define the interactions (or
 * 				actions) which are provided by the interface on the target
 * 				application.
 * 			
 * 
 * <p>
 * Java class for InteractionsType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InteractionsType", propOrder = { "lookups", "mappings", "interaction" })
@XmlSeeAlso({ RESTResourcesType.class, SOAPOperationsType.class })
public abstract class InteractionsType {

	@XmlElementWrapper(name = "lookups")
	@XmlElement(name = "lookup")
	protected List<LookupType> lookups;
	@XmlElementWrapper(name = "mappings")
	@XmlElement(name = "map")
	protected List<MapType> mappings;
	// Each entry is wrapped in a JAXBElement, so the element name decides the concrete subtype, a
	// RESTResourceType or SOAPOperationType, and that name is kept when marshalling. The namespace
	// must match the one the element is declared in.
	@XmlElementRef(name = "interaction", namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", type = javax.xml.bind.JAXBElement.class)
	protected List<JAXBElement<? extends InteractionType>> interaction;

	/**
	 * Gets the value of the mappings property.
	 * 
	 * @return
	 *         the live list of {@link MapType }
	 *         
	 */
	public List<MapType> getMappings() {
		// Creates and stores an empty list on first call, so callers can add to the result
		// directly.
		if (mappings == null) {
			mappings = new ArrayList<MapType>();
		}
		return mappings;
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
	 * Gets the value of the lookups property.
	 * 
	 * @return
	 *         the live list of {@link LookupType }
	 *         
	 */
	public List<LookupType> getLookups() {
		// Same lazy creation as getMappings; the stored list is returned, not a copy.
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
	 * Gets the value of the interaction property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the interaction property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getInteraction().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link JAXBElement }{@code <}{@link RESTResourceType }{@code >} {@link JAXBElement }{@code <}{@link SOAPOperationType }{@code >}
	 * 
	 * 
	 */
	public List<JAXBElement<? extends InteractionType>> getInteraction() {
		// Returns the stored list itself; call getValue() on each entry to reach the interaction.
		if (interaction == null) {
			interaction = new ArrayList<JAXBElement<? extends InteractionType>>();
		}
		return this.interaction;
	}
}
