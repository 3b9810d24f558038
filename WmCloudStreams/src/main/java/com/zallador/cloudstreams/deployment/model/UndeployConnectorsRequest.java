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
       Request a connectors undeployment: 
     */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UndeployConnectorsRequest", propOrder = {
        "connectors"
})
public class UndeployConnectorsRequest
    extends BaseDeployMessage
{

    // The schema requires this, but setConnectors accepts null and nothing here rejects it. A null
    // value leaves the whole connectors element out.
    @XmlElement(required = true)
    protected Connectors connectors;

    /**
     * Gets the value of the connectors property.
     * 
     * @return possible object is {@link Connectors }
     * 
     */
    public Connectors getConnectors() {
        return connectors;
    }

    /**
     * Sets the value of the connectors property.
     * 
     * @param value
     *            allowed object is {@link Connectors }
     * 
     */
    public void setConnectors(Connectors value) {
        this.connectors = value;
    }


    /** 
           List of connectors to undeploy 
         * 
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
         *         &lt;element name="connectorID" type="{http://www.w3.org/2001/XMLSchema}NCName" maxOccurs="unbounded"/>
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
            "connectorID"
    })
    public static class Connectors {

        // The adapter applies to each list item, so every connectorID has its whitespace collapsed
        // on unmarshal; for example " c1 " becomes "c1".
        @XmlElement(required = true)
        @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
        @XmlSchemaType(name = "NCName")
        protected List<String> connectorID;

        /**
         * Gets the value of the connectorID property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a
         * snapshot.
         * Therefore any modification you make to the returned list will be
         * present inside the JAXB object. This is why there is not a <CODE>set</CODE>
         * method for the connectorID property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getConnectorID().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link String }
         * 
         * 
         */
        public List<String> getConnectorID() {
            // The list is created on first access, so the getter never returns null, and additions
            // go straight into the request. If it stays empty, no connectorID elements are
            // written, though the schema requires at least one.
            if (connectorID == null) {
                connectorID = new ArrayList<String>();
            }
            return this.connectorID;
        }

    }

}
