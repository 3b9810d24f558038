package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DeployConnectorsResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="DeployConnectorsResponse">
 *   &lt;complexContent>
 *     &lt;extension base="BaseDeployResponseMessage">
 *       &lt;sequence>
 *         &lt;element name="packageCreated" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false"/>
 *         &lt;element name="connectorsStatus" type="ConnectorsStatus"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeployConnectorsResponse", propOrder = {
    "packageCreated",
    "connectorsStatus"
})
public class DeployConnectorsResponse
    extends BaseDeployResponseMessage
{

    // A primitive, always written. An absent element reads as false, the schema default.
    @XmlElement(defaultValue = "false")
    protected boolean packageCreated;
    // Holds the per-connector results. May be null after unmarshalling if the element was missing.
    @XmlElement(required = true)
    protected ConnectorsStatus connectorsStatus;

    /**
     * Gets the value of the packageCreated property.
     * 
     */
    public boolean isPackageCreated() {
        return packageCreated;
    }

    /**
     * Sets the value of the packageCreated property.
     * 
     */
    public void setPackageCreated(boolean value) {
        this.packageCreated = value;
    }

    /**
     * Gets the value of the connectorsStatus property.
     * 
     * @return possible object is {@link ConnectorsStatus }
     * 
     */
    public ConnectorsStatus getConnectorsStatus() {
        return connectorsStatus;
    }

    /**
     * Sets the value of the connectorsStatus property.
     * 
     * @param value
     *            allowed object is {@link ConnectorsStatus }
     * 
     */
    public void setConnectorsStatus(ConnectorsStatus value) {
        this.connectorsStatus = value;
    }

}
