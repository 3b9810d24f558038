package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         This message represents the response which an Deployment Engine sends when a
 *         {@link DeployServicesRequest} request has been successfully processed.
 *         
 * 
 * <p>Java class for DeployServicesResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeployServicesResponse">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}BaseDeployResponseMessage">
 *       &lt;sequence>
 *         &lt;element name="packageCreated" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false"/>
 *         &lt;element name="services" type="{http://deployment.cloudstreams.zallador.com}ServicesStatus"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType></pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeployServicesResponse", propOrder = {
        "packageCreated",
        "services"
})
public class DeployServicesResponse
    extends BaseDeployResponseMessage
{

    // This is a primitive boolean, so an absent packageCreated element reads as false, the schema
    // default.
    @XmlElement(defaultValue = "false")
    protected boolean packageCreated;
    // This is the same ServicesStatus type that DeployProjectResponse uses for its services
    // element. It is required in the schema and null until set.
    @XmlElement(required = true)
    protected ServicesStatus services;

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
     * Gets the value of the services property.
     * 
     * @return
     *     possible object is
     *     {@link ServicesStatus }
     *     
     */
    public ServicesStatus getServices() {
        return services;
    }

    /**
     * Sets the value of the services property.
     * 
     * @param value
     *     allowed object is
     *     {@link ServicesStatus }
     *     
     */
    public void setServices(ServicesStatus value) {
        this.services = value;
    }

}
