package com.zallador.cloudstreams.deployment.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * This message represents the request that is sent by a Service Registry to a Deployment Engine, for deploying
 * and activating a list of services, usually as part of a project.
 * 
 * <p>Java class for DeployServicesRequest complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeployServicesRequest">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}BaseDeployMessage">
 *       &lt;sequence>
 *         &lt;element name="createPackage" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false"/>
 *         &lt;element name="services">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="serviceInfo" type="{http://deployment.cloudstreams.zallador.com}ServiceInfo" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType></pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeployServicesRequest", propOrder = {
        "createPackage",
        "services"
})
@XmlSeeAlso({
    // This registers DeployProjectRequest with the JAXB context. An instance of that subclass can
    // then be marshalled or unmarshalled wherever this type is expected.
    DeployProjectRequest.class
})
public class DeployServicesRequest
    extends BaseDeployMessage
{

    // This is a boxed Boolean. When the element is absent the field stays null; the schema default
    // of false is not applied.
    @XmlElement(defaultValue = "false")
    protected Boolean createPackage;
    // Required in the schema. The wrapper must hold at least one serviceInfo, since minOccurs
    // defaults to 1.
    @XmlElement(required = true)
    protected Services services;

    /**
     * Gets the value of the createPackage property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isCreatePackage() {
        // This returns null when createPackage was never set. Unboxing that result straight into a
        // boolean throws NullPointerException.
        return createPackage;
    }

    /**
     * Sets the value of the createPackage property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setCreatePackage(Boolean value) {
        this.createPackage = value;
    }

    /**
     * Gets the value of the services property.
     * 
     * @return
     *     possible object is
     *     {@link Services }
     *     
     */
    public Services getServices() {
        return services;
    }

    /**
     * Sets the value of the services property.
     * 
     * @param value
     *     allowed object is
     *     {@link Services }
     *     
     */
    public void setServices(Services value) {
        this.services = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="serviceInfo" type="{http://deployment.cloudstreams.zallador.com}ServiceInfo" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType></pre>
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "serviceInfo"
    })
    public static class Services {

        @XmlElement(required = true)
        protected List<ServiceInfo> serviceInfo;

        /**
         * Gets the value of the serviceInfo property.
         * 
         * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the serviceInfo property.
         * 
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getServiceInfo().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list {@link ServiceInfo }
         * 
         * 
         */
        public List<ServiceInfo> getServiceInfo() {
            // The list is created on first access, so it is never null to callers. The returned
            // list is live, and additions to it are marshalled.
            if (serviceInfo == null) {
                serviceInfo = new ArrayList<ServiceInfo>();
            }
            return this.serviceInfo;
        }

    }

}
