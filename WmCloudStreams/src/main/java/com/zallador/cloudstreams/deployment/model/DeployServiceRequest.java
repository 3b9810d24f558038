package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This message represents the request that is sent by a Service Registry to a Deployment Engine, for deploying
 * and activating an individual service.
 * 
 * If required by the Deployment Engine, it is possible to deploy the service immediately, but in such case attached
 * policy will not be taken into account.
 * 
 * <p>Java class for DeployServiceRequest complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeployServiceRequest">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}BaseDeployMessage">
 *       &lt;sequence>
 *         &lt;element name="createPackage" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false"/>
 *         &lt;element name="serviceInfo" type="{http://deployment.cloudstreams.zallador.com}ServiceInfo"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType></pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeployServiceRequest", propOrder = {
        "createPackage",
        "serviceInfo"
})
public class DeployServiceRequest
    extends BaseDeployMessage
{

    // This is a primitive boolean, so an absent element reads as false, the schema default.
    // DeployServicesRequest uses a boxed Boolean for the same element, so there an absent element
    // shows up as null instead.
    @XmlElement(defaultValue = "false")
    protected boolean createPackage;
    // Required in the schema, but nothing here checks it: the field stays null until it is set or
    // unmarshalled.
    @XmlElement(required = true)
    protected ServiceInfo serviceInfo;

    /**
     * Gets the value of the createPackage property.
     * 
     */
    public boolean isCreatePackage() {
        return createPackage;
    }

    /**
     * Sets the value of the createPackage property.
     * 
     */
    public void setCreatePackage(boolean value) {
        this.createPackage = value;
    }

    /**
     * Gets the value of the serviceInfo property.
     * 
     * @return
     *     possible object is
     *     {@link ServiceInfo }
     *     
     */
    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    /**
     * Sets the value of the serviceInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link ServiceInfo }
     *     
     */
    public void setServiceInfo(ServiceInfo value) {
        this.serviceInfo = value;
    }

}
