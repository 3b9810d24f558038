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
 * Fields are bound directly. Child order is serviceName, redeploy, vsdXml, vsdZip, and key is an
 * attribute, so it is not in that list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "serviceName",
    "redeploy",
    "vsdXml",
    "vsdZip"
})
@XmlRootElement(name = "serviceInfo")
public class ServiceInfo {

    // Required, and declared an NCName. The adapter trims the value and collapses whitespace on
    // unmarshal.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String serviceName;
    // A primitive boolean, so an absent element gives false.
    @XmlElement(defaultValue = "false")
    protected boolean redeploy;
    // Typed Object, so any XML content is accepted here. Code reading it must check its runtime
    // type before use. The element is required, unlike vsdZip.
    @XmlElement(required = true)
    protected Object vsdXml;
    // Optional binary content carried as base64. Null leaves the element out.
    protected byte[] vsdZip;
    // Serialized as an attribute of serviceInfo, not as a child element.
    @XmlAttribute
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String key;

    /**
     * Gets the value of the serviceName property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Sets the value of the serviceName property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setServiceName(String value) {
        this.serviceName = value;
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
     * Gets the value of the vsdXml property.
     *
     * @return possible object is {@link Object }
     *
     */
    public Object getVsdXml() {
        return vsdXml;
    }

    /**
     * Sets the value of the vsdXml property.
     *
     * @param value allowed object is {@link Object }
     *
     */
    public void setVsdXml(Object value) {
        this.vsdXml = value;
    }

    /**
     * Gets the value of the vsdZip property.
     *
     * @return possible object is byte[]
     */
    public byte[] getVsdZip() {
        return vsdZip;
    }

    /**
     * Sets the value of the vsdZip property.
     *
     * @param value allowed object is byte[]
     */
    public void setVsdZip(byte[] value) {
        this.vsdZip = value;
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
