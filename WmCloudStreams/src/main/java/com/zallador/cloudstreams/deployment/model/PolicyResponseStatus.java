package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for PolicyResponseStatus complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PolicyResponseStatus">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}ResponseWithStatus">
 *       &lt;sequence>
 *         &lt;element ref="{http://deployment.cloudstreams.zallador.com}serviceRef"/>
 *         &lt;element name="policyName" type="{http://www.w3.org/2001/XMLSchema}NCName"/>
 *         &lt;element name="updated" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyResponseStatus", propOrder = {
        "serviceRef",
        "policyName",
        "updated"
})
public class PolicyResponseStatus
    extends ResponseWithStatus
{

    // Elements are written in propOrder sequence, after the inherited status element, because
    // superclass properties come first. Reordering propOrder changes the wire order.
    @XmlElement(required = true)
    protected ServiceRef serviceRef;
    // On unmarshal the adapter trims and collapses whitespace, so " myPolicy " arrives as
    // "myPolicy". Marshalling writes the value as set.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String policyName;
    // This is a primitive, so a missing element and an explicit false both read as false.
    @XmlElement(defaultValue = "false")
    protected boolean updated;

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
     * Gets the value of the policyName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPolicyName() {
        return policyName;
    }

    /**
     * Sets the value of the policyName property.
     * 
     * @param value
     *            allowed object is {@link String }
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
