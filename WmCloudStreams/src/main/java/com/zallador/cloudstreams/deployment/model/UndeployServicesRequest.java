package com.zallador.cloudstreams.deployment.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * <p>
 * Java class for UndeployServicesRequest complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="UndeployServicesRequest">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}BaseDeployMessage">
 *       &lt;sequence>
 *         &lt;element name="forceDelete" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *         &lt;element name="services">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="serviceRef" type="{http://deployment.cloudstreams.zallador.com}ServiceRef" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UndeployServicesRequest", propOrder = { "forceDelete",
		"services" })
public class UndeployServicesRequest extends BaseDeployMessage {

	// The field is a primitive, so when the element is absent after unmarshalling it stays false,
	// which matches the schema default.
	@XmlElement(defaultValue = "false")
	protected boolean forceDelete;
	// The schema requires this element, but nothing here enforces it. It stays null until
	// setServices is called.
	@XmlElement(required = true)
	protected UndeployServicesRequest.Services services;

	/**
	 * Gets the value of the forceDelete property.
	 * 
	 */
	public boolean isForceDelete() {
		return forceDelete;
	}

	/**
	 * Sets the value of the forceDelete property.
	 * 
	 */
	public void setForceDelete(boolean value) {
		this.forceDelete = value;
	}

	/**
	 * Gets the value of the services property.
	 * 
	 * @return possible object is {@link UndeployServicesRequest.Services }
	 * 
	 */
	public UndeployServicesRequest.Services getServices() {
		return services;
	}

	/**
	 * Sets the value of the services property.
	 * 
	 * @param value
	 *            allowed object is {@link UndeployServicesRequest.Services }
	 * 
	 */
	public void setServices(UndeployServicesRequest.Services value) {
		this.services = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * <p>
	 * The following schema fragment specifies the expected content contained
	 * within this class.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element name="serviceRef" type="{http://deployment.cloudstreams.zallador.com}ServiceRef" maxOccurs="unbounded"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "serviceRef" })
	public static class Services {

		// The schema expects at least one serviceRef (the default minOccurs of 1 with maxOccurs
		// unbounded), while the field itself starts out null.
		@XmlElement(required = true)
		protected List<ServiceRef> serviceRef;

		/**
		 * Gets the value of the serviceRef property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a
		 * snapshot. Therefore any modification you make to the returned list
		 * will be present inside the JAXB object. This is why there is not a
		 * <CODE>set</CODE> method for the serviceRef property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getServiceRef().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link ServiceRef }
		 * 
		 * 
		 */
		public List<ServiceRef> getServiceRef() {
			// The list is created on first access, so callers never get null and can add entries
			// directly. If nothing is added, marshalling gives a services element with no
			// serviceRef, which the schema above does not allow.
			if (serviceRef == null) {
				serviceRef = new ArrayList<ServiceRef>();
			}
			return this.serviceRef;
		}

	}

}
