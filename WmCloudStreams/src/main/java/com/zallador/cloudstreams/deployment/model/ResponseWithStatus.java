package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ResponseWithStatus complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ResponseWithStatus">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}BaseDeployResponseMessage">
 *       &lt;sequence>
 *         &lt;element ref="{http://deployment.cloudstreams.zallador.com}status"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseWithStatus", propOrder = {
        "status"
})
@XmlSeeAlso({
        // This lists the subclasses so that a JAXB context built from this type can also bind
        // them. A new subclass must be added here to be recognised.
        DeployProjectResponse.class,
        PolicyResponseStatus.class,
        DeleteProjectResponse.class,
        DeleteProviderResponse.class
})
public class ResponseWithStatus
    extends BaseDeployResponseMessage
{

    // Subclasses write this element before their own, since inherited properties come first.
    @XmlElement(required = true)
    protected Status status;

    /**
     * Gets the value of the status property.
     * 
     * @return possible object is {@link Status }
     * 
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *            allowed object is {@link Status }
     * 
     */
    public void setStatus(Status value) {
        this.status = value;
    }

}
