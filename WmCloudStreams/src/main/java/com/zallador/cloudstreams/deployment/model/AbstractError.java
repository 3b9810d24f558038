package com.zallador.cloudstreams.deployment.model;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for AbstractError complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AbstractError">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="targetName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="message" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="timestamp" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="exception" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbstractError", propOrder = {
    "targetName",
    "message",
    "timestamp",
    "exception"
})
@XmlSeeAlso({
    // JAXB resolves xsi:type only for subclasses named here or reachable through a listed subtype.
    // A new concrete error left out is unknown to a context built from this class.
    AbstractConnectorError.class,
    ServerRuntimeError.class,
    InvalidRequestError.class,
    AbstractServiceError.class,
    AbstractPackageError.class,
    AbstractPolicyError.class
})
public abstract class AbstractError {

    // With field access, JAXB reads and writes these fields directly, so logic added to the
    // setters is skipped while unmarshalling. Element order on the wire comes from propOrder, not
    // from field order.
    @XmlElement(required = true)
    protected String targetName;
    @XmlElement(required = true)
    protected String message;
    // Held as a Calendar but bound as a string through Adapter1. The field type, the adapter and
    // the String element type must change together, or binding fails when the context is built.
    @XmlElement(required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1.class)
    @XmlSchemaType(name = "dateTime")
    protected Calendar timestamp;
    // Carries the failure as text, not a Throwable, so the error stays plain XML.
    @XmlElement(required = true)
    protected String exception;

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
     * Gets the value of the message property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMessage(String value) {
        this.message = value;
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
     * Gets the value of the exception property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getException() {
        return exception;
    }

    /**
     * Sets the value of the exception property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setException(String value) {
        this.exception = value;
    }

}
