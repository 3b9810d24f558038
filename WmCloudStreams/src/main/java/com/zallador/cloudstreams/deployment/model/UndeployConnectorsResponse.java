package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for UndeployConnectorsResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="UndeployConnectorsResponse">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}BaseDeployResponseMessage">
 *       &lt;sequence>
 *         &lt;element name="connectorsStatus" type="{http://deployment.cloudstreams.zallador.com}ConnectorsStatus"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UndeployConnectorsResponse", propOrder = {
        "connectorsStatus"
})
public class UndeployConnectorsResponse
    extends BaseDeployResponseMessage
{

    // The schema requires this, but the setter accepts null and nothing here checks it. It is
    // written after the inherited elements.
    @XmlElement(required = true)
    protected ConnectorsStatus connectorsStatus;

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
