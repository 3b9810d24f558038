package com.zallador.cloudstreams.deployment.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/** 
       Reports about the success or failure of the operation initiated by a request 
     */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Status", propOrder = {
        "state",
        "message",
        "endpoints"
})
public class Status {

    // Elements are written as state, message, endpoints, following propOrder. state and message
    // are required by the schema, but the setters accept null.
    @XmlElement(required = true)
    protected State state;
    @XmlElement(required = true)
    protected String message;
    // endpoints is optional; when it is null the endpoints element is left out entirely.
    protected Status.Endpoints endpoints;

    /**
     * Gets the value of the state property.
     * 
     * @return possible object is {@link State }
     * 
     */
    public State getState() {
        return state;
    }

    /**
     * Sets the value of the state property.
     * 
     * @param value
     *            allowed object is {@link State }
     * 
     */
    public void setState(State value) {
        this.state = value;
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
     * Gets the value of the endpoints property.
     * 
     * @return possible object is {@link Status.Endpoints }
     * 
     */
    public Status.Endpoints getEndpoints() {
        return endpoints;
    }

    /**
     * Sets the value of the endpoints property.
     * 
     * @param value
     *            allowed object is {@link Status.Endpoints }
     * 
     */
    public void setEndpoints(Status.Endpoints value) {
        this.endpoints = value;
    }


    /** 
           Potential values of the endpoints field 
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
         *         &lt;element name="endpoint" maxOccurs="unbounded">
         *           &lt;simpleType>
         *             &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyURI">
         *             &lt;/restriction>
         *           &lt;/simpleType>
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
    @XmlType(name = "", propOrder = {
            "endpoint"
    })
    public static class Endpoints {

        // anyURI is a schema marker only; no URI check is made when strings are added to the list.
        @XmlElement(required = true)
        @XmlSchemaType(name = "anyURI")
        protected List<String> endpoint;

        /**
         * Gets the value of the endpoint property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a
         * snapshot.
         * Therefore any modification you make to the returned list will be
         * present inside the JAXB object. This is why there is not a <CODE>set</CODE>
         * method for the endpoint property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getEndpoint().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link String }
         * 
         * 
         */
        public List<String> getEndpoint() {
            // The list is created on first access, so this getter never returns null. If the list
            // stays empty, no endpoint elements are written, although the schema expects at least
            // one.
            if (endpoint == null) {
                endpoint = new ArrayList<String>();
            }
            return this.endpoint;
        }

    }


    /** 
           Potential values of the state field: 
         *
         */
    @XmlType(name = "")
    @XmlEnum
    public enum State {


        /** 
                      Successful operation: 
                    */
        SUCCESS,

        /** 
                      Failed operation: 
                    */
        FAILURE,

        /** 
                      Partially successful operation: 
                    */
        PARTIAL;

        /**
         * With no XmlEnumValue, the XML literal is the constant name, so SUCCESS is written as
         * "SUCCESS". Renaming a constant changes the wire value.
         */
        public String value() {
            return name();
        }

        /**
         * valueOf is case-sensitive: "success" throws IllegalArgumentException, and null throws
         * NullPointerException.
         */
        public static State fromValue(String v) {
            return valueOf(v);
        }

    }

}
