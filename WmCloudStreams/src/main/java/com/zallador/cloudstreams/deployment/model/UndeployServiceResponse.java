package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for UndeployServiceResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="UndeployServiceResponse">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}BaseDeployResponseMessage">
 *       &lt;sequence>
 *         &lt;element ref="{http://deployment.cloudstreams.zallador.com}serviceRef"/>
 *         &lt;element ref="{http://deployment.cloudstreams.zallador.com}status"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UndeployServiceResponse", propOrder = {
        "serviceRef",
        "status"
})
public class UndeployServiceResponse
    extends BaseDeployResponseMessage
{

    // Elements go serviceRef then status, after the inherited ones. status is declared here, so
    // this type is not one of ResponseWithStatus's subclasses.
    @XmlElement(required = true)
    protected ServiceRef serviceRef;
    // This is required only by the schema; setStatus accepts null and nothing here rejects it.
    @XmlElement(required = true)
    protected Status status;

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

    /**
     * Gets the value of the status property.
     * 
     * @return possible object is {@link Status }
     * 
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *            allowed object is {@link Status }
     * 
     */
    public void setStatus(Status value) {
        this.status = value;
    }

}
