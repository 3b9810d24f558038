package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DeleteProjectResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="DeleteProjectResponse">
 *   &lt;complexContent>
 *     &lt;extension base="ResponseWithStatus">
 *       &lt;sequence>
 *         &lt;element name="services" type="ServicesStatus"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteProjectResponse", propOrder = {
    "services"
})
public class DeleteProjectResponse
    extends ResponseWithStatus
{

    // Required only in the schema. Callers should expect null after unmarshalling a reply without
    // it.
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
