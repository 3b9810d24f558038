package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AbstractRequest complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AbstractRequest">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="targetName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbstractRequest", propOrder = {
    "targetName"
})
@XmlSeeAlso({
    // Only these request types, and whatever they list in turn, are known to a JAXB context built
    // from this base.
    PingRequest.class,
    GetServicesRequest.class,
    BaseDeployMessage.class
})
public abstract class AbstractRequest {

    // Required in the schema only. An unmarshalled request without this element has a null target
    // name.
    @XmlElement(required = true)
    protected String targetName;

    /**
     * Gets the value of the targetName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getTargetName() {
        return targetName;
    }

    /**
     * Sets the value of the targetName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setTargetName(String value) {
        this.targetName = value;
    }

}
