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
       A single consumed service's info 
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

    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String serviceName;
    // This is a primitive, so a missing redeploy element reads as false.
    @XmlElement(defaultValue = "false")
    protected boolean redeploy;
    // Typed as Object, so it maps to xs:anyType and this class places no check on its content.
    @XmlElement(required = true)
    protected Object vsdXml;
    // The byte array is sent as base64 text. With no annotation the element is optional, and
    // absence leaves the field null.
    protected byte[] vsdZip;
    // key is an XML attribute, not an element, which is why it does not appear in propOrder.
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
     * @param value
     *            allowed object is {@link String }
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
     * @param value
     *            allowed object is {@link Object }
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
     * @param value
     *            allowed object is byte[]
     */
    public void setVsdZip(byte[] value) {
        // The cast changes nothing. The array is kept by reference, so later changes by the caller
        // show up here.
        this.vsdZip = ((byte[]) value);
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
