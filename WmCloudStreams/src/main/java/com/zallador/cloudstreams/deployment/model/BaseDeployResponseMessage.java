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
 * Java class for BaseDeployResponseMessage complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="BaseDeployResponseMessage">
 *   &lt;complexContent>
 *     &lt;extension base="AbstractResponse">
 *       &lt;sequence>
 *         &lt;element name="packageName" type="{http://www.w3.org/2001/XMLSchema}Name"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseDeployResponseMessage", propOrder = {
    "packageName"
})
@XmlSeeAlso({
    // The deploy responses JAXB can resolve from this base, through this list and the listed
    // subtypes.
    UndeployConnectorsResponse.class,
    DeployServiceResponse.class,
    UndeployServicesResponse.class,
    DeployServicesResponse.class,
    UndeployServiceResponse.class,
    DeployConnectorsResponse.class,
    ResponseWithStatus.class
})
public abstract class BaseDeployResponseMessage
    extends AbstractResponse
{

    // Echoes the package the request named. Collapsed on unmarshal only, and null when the element
    // is missing.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "Name")
    protected String packageName;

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

}
