package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for BaseDeployMessage complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="BaseDeployMessage">
 *   &lt;complexContent>
 *     &lt;extension base="AbstractRequest">
 *       &lt;sequence>
 *         &lt;element name="packageName" type="{http://www.w3.org/2001/XMLSchema}Name"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="publisher" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseDeployMessage", propOrder = {
    "packageName",
    "description",
    "publisher"
})
@XmlSeeAlso({
    // The deploy message types JAXB can resolve from this base. A request type missing from here
    // or from a listed subtype cannot be read by xsi:type.
    UndeployServicesRequest.class,
    AddPolicyRequest.class,
    DeployConnectorsRequest.class,
    UndeployConnectorsRequest.class,
    DeployServiceRequest.class,
    UndeployServiceRequest.class,
    DeployServicesRequest.class,
    DeleteProjectRequest.class,
    RemovePolicyRequest.class,
    DeleteProviderRequest.class
})
public abstract class BaseDeployMessage
    extends AbstractRequest
{

    // Inherited by every deploy request. Whitespace is collapsed only when read from XML, and a
    // missing element leaves it null.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected String packageName;
    // Optional in the schema. A null value leaves the element out, and an absent element reads
    // back as null.
    protected String description;
    // Optional like the description. Unannotated, so it binds as an element named after the field.
    protected String publisher;

    /**
     * Gets the value of the packageName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Sets the value of the packageName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPackageName(String value) {
        this.packageName = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the publisher property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPublisher() {
        return publisher;
    }

    /**
     * Sets the value of the publisher property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPublisher(String value) {
        this.publisher = value;
    }

}
