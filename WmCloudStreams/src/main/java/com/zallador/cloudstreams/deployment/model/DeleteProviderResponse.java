package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DeleteProviderResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="DeleteProviderResponse">
 *   &lt;complexContent>
 *     &lt;extension base="ResponseWithStatus">
 *       &lt;sequence>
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
@XmlType(name = "DeleteProviderResponse", propOrder = {
    "connectorsStatus"
})
public class DeleteProviderResponse
    extends ResponseWithStatus
{

    // Per-connector results for the deleted provider. Null if the element was absent and no
    // validation ran.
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
