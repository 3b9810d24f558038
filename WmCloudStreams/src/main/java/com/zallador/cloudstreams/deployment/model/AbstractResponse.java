package com.zallador.cloudstreams.deployment.model;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.Duration;

/**
 * <p>
 * Java class for AbstractResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AbstractResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="targetName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="timestamp" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="timetaken" type="{http://www.w3.org/2001/XMLSchema}duration"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbstractResponse", propOrder = {
    "targetName",
    "timestamp",
    "timetaken"
})
@XmlSeeAlso({
    // This base is concrete, unlike the request and error bases, so it can be marshalled as-is.
    // Subtypes named here are the ones JAXB resolves from it.
    PingResponse.class,
    GetServicesResponse.class,
    BaseDeployResponseMessage.class
})
public class AbstractResponse {

    @XmlElement(required = true)
    protected String targetName;
    // Stored as a Calendar but written as a string via Adapter1. Keep the field type and the
    // adapter in step.
    @XmlElement(required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "dateTime")
    protected Calendar timestamp;
    // Uses the XML Schema duration form, so a call that took one and a half seconds is carried as
    // PT1.5S. Null is not rejected on marshal despite required.
    @XmlElement(required = true)
    protected Duration timetaken;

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

    /**
     * Gets the value of the timestamp property.
     * 
     * @return possible object is {@link Calendar }
     * 
     */
    public Calendar getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the value of the timestamp property.
     * 
     * @param value
     *            allowed object is {@link Calendar }
     * 
     */
    public void setTimestamp(Calendar value) {
        this.timestamp = value;
    }

    /**
     * Gets the value of the timetaken property.
     * 
     * @return possible object is {@link Duration }
     * 
     */
    public Duration getTimetaken() {
        return timetaken;
    }

    /**
     * Sets the value of the timetaken property.
     * 
     * @param value
     *            allowed object is {@link Duration }
     * 
     */
    public void setTimetaken(Duration value) {
        this.timetaken = value;
    }

}
