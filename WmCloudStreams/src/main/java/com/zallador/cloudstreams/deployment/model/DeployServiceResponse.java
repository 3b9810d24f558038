package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         This message represents the response which an Deployment Engine sends when a
 *         {@link DeployServiceRequest} request has been successfully processed.
 *         
 * 
 * <p>Java class for DeployServiceResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeployServiceResponse">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}BaseDeployResponseMessage">
 *       &lt;sequence>
 *         &lt;element name="packageCreated" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false"/>
 *         &lt;element ref="{http://deployment.cloudstreams.zallador.com}serviceRef"/>
 *         &lt;element ref="{http://deployment.cloudstreams.zallador.com}status"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType></pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeployServiceResponse", propOrder = {
        "packageCreated",
        "serviceRef",
        "status"
})
public class DeployServiceResponse
    extends BaseDeployResponseMessage
{

    // propOrder fixes the wire order as packageCreated, serviceRef, status. This field is a
    // primitive boolean, so a missing element reads as false, the schema default.
    @XmlElement(defaultValue = "false")
    protected boolean packageCreated;
    // serviceRef refers to a global element, so its name and namespace come from that declaration.
    // It is required in the schema but can be null here until it is set.
    @XmlElement(required = true)
    protected ServiceRef serviceRef;
    // status also refers to a global element and is required in the schema. Nothing here enforces
    // that, so getStatus() can return null.
    @XmlElement(required = true)
    protected Status status;

    /**
     * 
     *                     Flag to indicate whether the deployment engine created a package to deploy the given service
     *                     
     * 
     */
    public boolean isPackageCreated() {
        return packageCreated;
    }

    /**
     * Sets the value of the packageCreated property.
     * 
     */
    public void setPackageCreated(boolean value) {
        this.packageCreated = value;
    }

    /**
     * Gets the value of the serviceRef property.
     * 
     * @return
     *     possible object is
     *     {@link ServiceRef }
     *     
     */
    public ServiceRef getServiceRef() {
        return serviceRef;
    }

    /**
     * Sets the value of the serviceRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link ServiceRef }
     *     
     */
    public void setServiceRef(ServiceRef value) {
        this.serviceRef = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link Status }
     *     
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link Status }
     *     
     */
    public void setStatus(Status value) {
        this.status = value;
    }

}
