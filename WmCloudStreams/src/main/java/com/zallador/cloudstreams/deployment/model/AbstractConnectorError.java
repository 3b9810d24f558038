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
 * Java class for AbstractConnectorError complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AbstractConnectorError">
 *   &lt;complexContent>
 *     &lt;extension base="AbstractError">
 *       &lt;sequence>
 *         &lt;element name="connectorID" type="{http://www.w3.org/2001/XMLSchema}NCName"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbstractConnectorError", propOrder = {
    "connectorID"
})
public abstract class AbstractConnectorError
    extends AbstractError
{

    // Whitespace in the ID is collapsed only when reading XML, not by the setter. Required only
    // shapes the schema. Without validation, a missing element leaves the field null.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String connectorID;

    /**
     * Gets the value of the connectorID property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getConnectorID() {
        return connectorID;
    }

    /**
     * Sets the value of the connectorID property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setConnectorID(String value) {
        this.connectorID = value;
    }

}
