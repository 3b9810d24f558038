package com.zallador.cloudstreams.metadata.handler.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB mapping of an extractor: an attributes element plus an optional source attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtractorType", propOrder = {
    "attributes"
})
public class ExtractorType {

    // Unlike the list in AttributesType, this field is not created on demand, so getAttributes()
    // returns null until a value is set.
    @XmlElement(name = "attributes", required = true)
    protected AttributesType attributes;

    // Null when the source attribute is absent.
    @XmlAttribute(name = "source")
    protected String source;

    /**
     * Gets the value of the attributes property.
     * 
     * @return possible object is {@link AttributesType }
     * 
     */
    public AttributesType getAttributes() {
	return attributes;
    }

    /**
     * Sets the value of the attributes property.
     * 
     * @param value
     *            allowed object is {@link AttributesType }
     * 
     */
    public void setAttributes(AttributesType value) {
	this.attributes = value;
    }

    /**
     * Gets the value of the source property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSource() {
	return source;
    }

    /**
     * Sets the value of the source property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSource(String value) {
	this.source = value;
    }

}
