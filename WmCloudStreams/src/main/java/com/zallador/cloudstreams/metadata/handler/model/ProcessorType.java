package com.zallador.cloudstreams.metadata.handler.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProcessorType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ProcessorType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.zallador.com/cloudstreams/metadata/handler/model}CSObjectType">
 *       &lt;sequence>
 *       &lt;/sequence>
 *       &lt;attribute name="mode" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="nsname" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessorType")
public class ProcessorType
    extends CSObjectType
{

    /**
     * Both attributes are optional strings with no default, so each is null when absent from the
     * XML.
     */
    @XmlAttribute(name = "mode")
    protected String mode;
    /**
     * The schema sequence is empty, so this type adds only these two attributes to what
     * CSObjectType provides.
     */
    @XmlAttribute(name = "nsname")
    protected String nsname;

    /**
     * Gets the value of the mode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMode() {
        return mode;
    }

    /**
     * Sets the value of the mode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMode(String value) {
        this.mode = value;
    }

    /**
     * Gets the value of the nsname property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNsname() {
        return nsname;
    }

    /**
     * Sets the value of the nsname property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNsname(String value) {
        this.nsname = value;
    }

}
