package com.zallador.cloudstreams.deployment.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** 
       Error replies for the individual services 
     */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServicesStatus", propOrder = {
        "service"
})
public class ServicesStatus {

    // The required flag applies only to the schema. An empty list marshals no service elements at
    // all.
    @XmlElement(required = true)
    protected List<ServicesStatus.Service> service;

    /**
     * Gets the value of the service property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot.
     * Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the service property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getService().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ServicesStatus.Service }
     * 
     * 
     */
    public List<ServicesStatus.Service> getService() {
        // The list is created on first access, so callers never get null. There is no setter; add
        // to the returned live list instead.
        if (service == null) {
            service = new ArrayList<ServicesStatus.Service>();
        }
        return this.service;
    }

    /** 
           Error replies for individual services: 
         *
         */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "serviceRef",
            "status"
    })
    public static class Service {

        // Each entry pairs one service reference with its own status, written in that order.
        @XmlElement(required = true)
        protected ServiceRef serviceRef;
        @XmlElement(required = true)
        protected Status status;

        /**
         * Gets the value of the serviceRef property.
         * 
         * @return possible object is {@link ServiceRef }
         * 
         */
        public ServiceRef getServiceRef() {
            return serviceRef;
        }

        /**
         * Sets the value of the serviceRef property.
         * 
         * @param value
         *            allowed object is {@link ServiceRef }
         * 
         */
        public void setServiceRef(ServiceRef value) {
            this.serviceRef = value;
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
