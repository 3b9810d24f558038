package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for UndeployServiceRequest complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="UndeployServiceRequest">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}BaseDeployMessage">
 *       &lt;sequence>
 *         &lt;element name="forceDelete" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *         &lt;element ref="{http://deployment.cloudstreams.zallador.com}serviceRef"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UndeployServiceRequest", propOrder = {
        "forceDelete",
        "serviceRef"
})
public class UndeployServiceRequest
    extends BaseDeployMessage
{

    // This is a primitive defaulting to false, so omitting the element and sending false both read
    // as false.
    @XmlElement(defaultValue = "false")
    protected boolean forceDelete;
    // This element follows forceDelete, per propOrder. It is required only by the schema; the
    // setter accepts null.
    @XmlElement(required = true)
    protected ServiceRef serviceRef;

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
     * Gets the value of the serviceRef property.
     * 
     * @return possible object is {@link ServiceRef }
     * 
     */
    public ServiceRef getServiceRef() {
        return serviceRef;
    }

    /**
     * Sets the value of the serviceRef property.
     * 
     * @param value
     *            allowed object is {@link ServiceRef }
     * 
     */
    public void setServiceRef(ServiceRef value) {
        this.serviceRef = value;
    }

}
