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
 * Fields are bound directly, without the getters. propOrder fixes the XML element order, and key
 * is left out of it because it is an attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "connectorID",
    "redeploy",
    "connectorZip"
})
@XmlRootElement(name = "connectorInfo")
public class ConnectorInfo {

    // Required, and declared an NCName. The adapter trims the value and collapses inner whitespace
    // runs to one space on unmarshal.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String connectorID;
    // A primitive boolean, so a connectorInfo without this element still reads as false.
    @XmlElement(defaultValue = "false")
    protected boolean redeploy;
    // Carried as base64 in the XML. It is optional, and null leaves the element out.
    protected byte[] connectorZip;
    // Written as an attribute of connectorInfo rather than as a child element, with whitespace
    // collapsed like connectorID.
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
     * @param value allowed object is {@link String }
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
     * @param value allowed object is byte[]
     */
    public void setConnectorZip(byte[] value) {
        this.connectorZip = value;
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
     * @param value allowed object is {@link String }
     *
     */
    public void setKey(String value) {
        this.key = value;
    }
}
