package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * <p>
 * Java class for UndeployServicesResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="UndeployServicesResponse">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}BaseDeployResponseMessage">
 *       &lt;sequence>
 *         &lt;element name="services" type="{http://deployment.cloudstreams.zallador.com}ServicesStatus"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UndeployServicesResponse", propOrder = { "services" })
public class UndeployServicesResponse extends BaseDeployResponseMessage {

	// The schema requires this element, but the field stays null until setServices is called, and
	// getServices then returns that null.
	@XmlElement(required = true)
	protected ServicesStatus services;

	/**
	 * Gets the value of the services property.
	 * 
	 * @return possible object is {@link ServicesStatus }
	 * 
	 */
	public ServicesStatus getServices() {
		return services;
	}

	/**
	 * Sets the value of the services property.
	 * 
	 * @param value
	 *            allowed object is {@link ServicesStatus }
	 * 
	 */
	public void setServices(ServicesStatus value) {
		this.services = value;
	}

}
