package com.zallador.cloudstreams.metadata.handler.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for WrapperOperation complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="WrapperOperation"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{http://www.zallador.com/cloudstreams/metadata/handler/model}interaction" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="requireStartup" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WrapperOperation", propOrder = { "interaction" })
public class WrapperOperation {

	// Each entry stays wrapped in a JAXBElement so that the element name and the concrete
	// InteractionType subclass survive a round trip. Entries keep document order, and there is no
	// setter, so entries are added through getInteraction().
	@XmlElementRef(name = "interaction", namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", type = JAXBElement.class)
	protected List<JAXBElement<? extends InteractionType>> interaction;
	// This is a primitive boolean, so an absent attribute reads as false, and a missing attribute
	// cannot be told apart from an explicit false.
	@XmlAttribute(name = "requireStartup")
	protected boolean requireStartup;

	/**
	 * Gets the value of the interaction property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the interaction property.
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
	 * Objects of the following type(s) are allowed in the list
	 * {@link JAXBElement }{@code <}{@code ? extends }{@link InteractionType }{@code >}
	 * 
	 * 
	 */
	public List<JAXBElement<? extends InteractionType>> getInteraction() {
		if (interaction == null) {
			interaction = new ArrayList<JAXBElement<? extends InteractionType>>();
		}
		return this.interaction;
	}

	/**
	 * Gets the value of the requireStartup property.
	 * 
	 */
	public boolean getRequireStartup() {
		return requireStartup;
	}

	/**
	 * Sets the value of the requireStartup property.
	 * 
	 */
	public void setRequireStartup(boolean value) {
		this.requireStartup = value;
	}

}
