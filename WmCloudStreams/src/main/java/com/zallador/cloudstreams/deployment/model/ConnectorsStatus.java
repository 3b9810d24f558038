package com.zallador.cloudstreams.deployment.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for ConnectorsStatus complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ConnectorsStatus">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="connectorStatusGroup" maxOccurs="unbounded">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="connectorID" type="{http://www.w3.org/2001/XMLSchema}NCName"/>
 *                   &lt;element name="status" type="Status"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectorsStatus", propOrder = {
    "connectorStatusGroup"
})
public class ConnectorsStatus {

    // The schema asks for at least one group. An empty list marshals no group elements and would
    // not validate.
    @XmlElement(required = true)
    protected List<ConnectorsStatus.ConnectorStatusGroup> connectorStatusGroup;

    /**
     * Gets the value of the connectorStatusGroup property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the connectorStatusGroup property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getConnectorStatusGroup().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ConnectorsStatus.ConnectorStatusGroup }
     * 
     * 
     * @return the live list, created empty on first access
     */
    public List<ConnectorsStatus.ConnectorStatusGroup> getConnectorStatusGroup() {
        // There is no setter, so this lazy creation is the only way to fill the list. After
        // unmarshalling a document without groups, the field stays null until this call.
        if (connectorStatusGroup == null) {
            connectorStatusGroup = new ArrayList<ConnectorsStatus.ConnectorStatusGroup>();
        }
        // Returns the live list. Adding or removing here changes what is marshalled.
        return this.connectorStatusGroup;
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
     *         &lt;element name="connectorID" type="{http://www.w3.org/2001/XMLSchema}NCName"/>
     *         &lt;element name="status" type="Status"/>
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
        "connectorID",
        "status"
    })
    public static class ConnectorStatusGroup {

        // Pairs one connector with its result. Collapsed on unmarshal only.
        @XmlElement(required = true)
        @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
        @XmlSchemaType(name = "NCName")
        protected String connectorID;
        // Required in the schema. Without validation, a group without status leaves this null.
        @XmlElement(required = true)
        protected Status status;

        /**
         * Gets the value of the connectorID property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getConnectorID() {
            return connectorID;
        }

        /**
         * Sets the value of the connectorID property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setConnectorID(String value) {
            this.connectorID = value;
        }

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

}
