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
 * Java class for RemovePolicyRequest complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="RemovePolicyRequest">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}BaseDeployMessage">
 *       &lt;sequence>
 *         &lt;element name="policyName" type="{http://www.w3.org/2001/XMLSchema}NCName"/>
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
@XmlType(name = "RemovePolicyRequest", propOrder = {
        "policyName",
        "serviceRef"
})
public class RemovePolicyRequest
    extends BaseDeployMessage
{

    // Here policyName comes before serviceRef, the reverse of PolicyResponseStatus. The propOrder
    // above fixes that order on the wire.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String policyName;
    // The required flag only describes the schema. setServiceRef accepts null and nothing here
    // rejects it.
    @XmlElement(required = true)
    protected ServiceRef serviceRef;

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
        // Whitespace is collapsed only when unmarshalling; a value set here is sent as given.
        this.policyName = value;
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
