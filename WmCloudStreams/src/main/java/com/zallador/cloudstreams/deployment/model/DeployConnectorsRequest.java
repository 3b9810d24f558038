package com.zallador.cloudstreams.deployment.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DeployConnectorsRequest complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="DeployConnectorsRequest">
 *   &lt;complexContent>
 *     &lt;extension base="BaseDeployMessage">
 *       &lt;sequence>
 *         &lt;element name="createPackage" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false"/>
 *         &lt;element name="connectors">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element ref="connectorInfo" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeployConnectorsRequest", propOrder = {
    "createPackage",
    "connectors"
})
public class DeployConnectorsRequest
    extends BaseDeployMessage
{

    // A primitive, always written. An absent element reads as false, so the package is not asked
    // for unless set.
    @XmlElement(defaultValue = "false")
    protected boolean createPackage;
    // A wrapper element around the connector list. Null means no connectors element at all, which
    // differs from an empty one.
    @XmlElement(required = true)
    protected DeployConnectorsRequest.Connectors connectors;

    /**
     * Gets the value of the createPackage property.
     * 
     */
    public boolean isCreatePackage() {
        return createPackage;
    }

    /**
     * Sets the value of the createPackage property.
     * 
     */
    public void setCreatePackage(boolean value) {
        this.createPackage = value;
    }

    /**
     * Gets the value of the connectors property.
     * 
     * @return possible object is {@link DeployConnectorsRequest.Connectors }
     * 
     */
    public DeployConnectorsRequest.Connectors getConnectors() {
        return connectors;
    }

    /**
     * Sets the value of the connectors property.
     * 
     * @param value
     *            allowed object is {@link DeployConnectorsRequest.Connectors }
     * 
     */
    public void setConnectors(DeployConnectorsRequest.Connectors value) {
        this.connectors = value;
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="connectorInfo" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "connectorInfo"
    })
    public static class Connectors {

        // Each entry is a connectorInfo element in document order. The schema asks for at least
        // one, and an empty list marshals none.
        @XmlElement(required = true)
        protected List<ConnectorInfo> connectorInfo;

        /**
         * Gets the value of the connectorInfo property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a
         * snapshot. Therefore any modification you make to the returned list
         * will be present inside the JAXB object. This is why there is not a
         * <CODE>set</CODE> method for the connectorInfo property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getConnectorInfo().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link ConnectorInfo }
         * 
         * 
         * @return the live list, created empty on first access
         */
        public List<ConnectorInfo> getConnectorInfo() {
            // Needed because there is no setter and unmarshalling may leave the field null when no
            // entries are present.
            if (connectorInfo == null) {
                connectorInfo = new ArrayList<ConnectorInfo>();
            }
            // Returns the live list, so callers add connectors through this reference.
            return this.connectorInfo;
        }

    }

}
