package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="connectorID" type="{http://www.w3.org/2001/XMLSchema}NCName"/>
 *         &lt;element name="redeploy" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false"/>
 *         &lt;element name="connectorZip" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="key" type="{http://www.w3.org/2001/XMLSchema}NMTOKEN" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "connectorID",
    "redeploy",
    "connectorZip"
})
@XmlRootElement(name = "connectorInfo")
public class ConnectorInfo {

    // Identifies the connector. Collapsed on unmarshal only. Without validation, a missing element
    // leaves it null.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String connectorID;
    // A primitive, always written. An absent element reads as false, the schema default.
    @XmlElement(defaultValue = "false")
    protected boolean redeploy;
    // Bound as base64Binary, so the whole archive is held in memory and carried inline. Null
    // leaves the element out.
    protected byte[] connectorZip;
    // An optional attribute, not an element. A null key is omitted, and collapsing keeps inner
    // single spaces that an NMTOKEN forbids.
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String key;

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

    /**
     * Gets the value of the redeploy property.
     * 
     */
    public boolean isRedeploy() {
        return redeploy;
    }

    /**
     * Sets the value of the redeploy property.
     * 
     */
    public void setRedeploy(boolean value) {
        this.redeploy = value;
    }

    /**
     * Gets the value of the connectorZip property.
     * 
     * @return possible object is byte[]
     */
    public byte[] getConnectorZip() {
        return connectorZip;
    }

    /**
     * Sets the value of the connectorZip property.
     * 
     * @param value
     *            allowed object is byte[]
     */
    public void setConnectorZip(
        byte[] value) {
        // The caller's array is stored, not copied, so later writes to that array change this
        // object.
        this.connectorZip = ((byte[]) value);
    }

    /**
     * Gets the value of the key property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setKey(String value) {
        this.key = value;
    }

}
