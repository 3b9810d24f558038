package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for AbstractPolicyError complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AbstractPolicyError">
 *   &lt;complexContent>
 *     &lt;extension base="AbstractError">
 *       &lt;sequence>
 *         &lt;element name="policyName" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN"/>
 *         &lt;element name="policyType" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbstractPolicyError", propOrder = {
    "policyName",
    "policyType"
})
@XmlSeeAlso({
    // Policy errors are found only through this list. A new subtype must be added here or JAXB
    // will not recognise it.
    AddPolicyError.class,
    RemovePolicyError.class
})
public abstract class AbstractPolicyError
    extends AbstractError
{

    // Collapsing keeps single inner spaces, which an NMTOKEN does not allow. Such a name still
    // unmarshals but would not validate against the schema.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String policyName;
    // The same NMTOKEN rule applies to the type. Required is not enforced without validation, so
    // the field may be null.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String policyType;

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
     * Gets the value of the policyType property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPolicyType() {
        return policyType;
    }

    /**
     * Sets the value of the policyType property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPolicyType(String value) {
        this.policyType = value;
    }

}
