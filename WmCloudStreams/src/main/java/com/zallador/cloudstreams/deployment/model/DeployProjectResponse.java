package com.zallador.cloudstreams.deployment.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The message that is sent by a Deployment Engine in response to a {@link DeployProjectRequest}.
 * 
 * <p>Java class for DeployProjectResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeployProjectResponse">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}ResponseWithStatus">
 *       &lt;sequence>
 *         &lt;element name="services" type="{http://deployment.cloudstreams.zallador.com}ServicesStatus"/>
 *         &lt;element name="policies">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="policy" maxOccurs="unbounded">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element ref="{http://deployment.cloudstreams.zallador.com}serviceRef"/>
 *                             &lt;element name="policyName" type="{http://www.w3.org/2001/XMLSchema}NCName"/>
 *                             &lt;element name="updated" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false"/>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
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
@XmlType(name = "DeployProjectResponse", propOrder = {
        "services",
        "policies"
})
public class DeployProjectResponse
    extends ResponseWithStatus
{

    // Required in the schema, but nothing here enforces it: the field stays null until a setter or
    // unmarshalling fills it.
    @XmlElement(required = true)
    protected ServicesStatus services;
    // Also required. The schema asks for at least one policy entry inside this wrapper, because
    // maxOccurs is unbounded and minOccurs defaults to 1.
    @XmlElement(required = true)
    protected Policies policies;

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

    /**
     * Gets the value of the policies property.
     * 
     * @return
     *     possible object is
     *     {@link Policies }
     *     
     */
    public Policies getPolicies() {
        // This can return null, so check it before calling getPolicy() on the result.
        return policies;
    }

    /**
     * Sets the value of the policies property.
     * 
     * @param value
     *     allowed object is
     *     {@link Policies }
     *     
     */
    public void setPolicies(Policies value) {
        this.policies = value;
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
     *         &lt;element name="policy" maxOccurs="unbounded">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;sequence>
     *                   &lt;element ref="{http://deployment.cloudstreams.zallador.com}serviceRef"/>
     *                   &lt;element name="policyName" type="{http://www.w3.org/2001/XMLSchema}NCName"/>
     *                   &lt;element name="updated" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false"/>
     *                 &lt;/sequence>
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType></pre>
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "policy"
    })
    public static class Policies {

        // Field access means JAXB reads and writes this list directly and does not go through
        // getPolicy(). The field can therefore still be null after marshalling code touches it.
        @XmlElement(required = true)
        protected List<Policy> policy;

        /**
         * Gets the value of the policy property.
         * 
         * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the policy property.
         * 
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getPolicy().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list {@link Policy }
         * 
         * 
         */
        public List<Policy> getPolicy() {
            // The list is created on first access so callers can add entries without a null check.
            // An unmarshalled document with no policy elements also ends up here with an empty
            // list.
            if (policy == null) {
                policy = new ArrayList<Policy>();
            }
            // This is the live list, not a copy. Changes made through it change what gets
            // marshalled.
            return this.policy;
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
         *         &lt;element ref="{http://deployment.cloudstreams.zallador.com}serviceRef"/>
         *         &lt;element name="policyName" type="{http://www.w3.org/2001/XMLSchema}NCName"/>
         *         &lt;element name="updated" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType></pre>
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "serviceRef",
            "policyName",
            "updated"
        })
        public static class Policy {

            // This is a reference to the global serviceRef element, so its element name and
            // namespace come from that declaration, not from this field.
            @XmlElement(required = true)
            protected ServiceRef serviceRef;
            // CollapsedStringAdapter trims the value and collapses inner whitespace when
            // unmarshalling, so "  name " is read as "name". Marshalling writes the string
            // unchanged.
            @XmlElement(required = true)
            @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
            @XmlSchemaType(name = "NCName")
            protected String policyName;
            // This is a primitive boolean, so a missing element reads as false, which matches the
            // schema default. Absent and an explicit false cannot be told apart.
            @XmlElement(defaultValue = "false")
            protected boolean updated;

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
             * Gets the value of the policyName property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getPolicyName() {
                return policyName;
            }

            /**
             * Sets the value of the policyName property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setPolicyName(String value) {
                this.policyName = value;
            }

            /**
             * Gets the value of the updated property.
             * 
             */
            public boolean isUpdated() {
                return updated;
            }

            /**
             * Sets the value of the updated property.
             * 
             */
            public void setUpdated(boolean value) {
                this.updated = value;
            }

        }

    }

}
