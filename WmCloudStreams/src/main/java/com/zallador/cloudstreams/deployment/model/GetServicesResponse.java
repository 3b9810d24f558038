/*
 * A JAXB-bound reply that carries a list of services on top of whatever it inherits from
 * AbstractResponse. The nesting mirrors the XML: this response holds one Services wrapper, and the
 * wrapper holds Service entries. Each entry has a required name element and an optional key
 * attribute. Both values are whitespace-collapsed when read.
 */
package com.zallador.cloudstreams.deployment.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The reply to a getServices request: the deployed virtual services, each by name and key.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetServicesResponse", propOrder = {
    "services"
})
public class GetServicesResponse
    extends AbstractResponse
{

    // Absent when the request was null; otherwise present, possibly with no service entries.
    protected GetServicesResponse.Services services;

    // Returns null unless setServices was called or the XML carried a services element, so check
    // for null before calling getService.
    public GetServicesResponse.Services getServices() {
        return services;
    }

    public void setServices(GetServicesResponse.Services value) {
        this.services = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "service"
    })
    public static class Services {

        // Each entry becomes one service child element, written in list order.
        protected List<GetServicesResponse.Services.Service> service;

        // The live list, created on first access; there is no setter.
        public List<GetServicesResponse.Services.Service> getService() {
            if (service == null) {
                service = new ArrayList<GetServicesResponse.Services.Service>();
            }
            return this.service;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "name"
        })
        public static class Service {

            // CollapsedStringAdapter trims the text and collapses inner whitespace runs on
            // unmarshal, so "  my   Svc " becomes "my Svc". The NCName type is only recorded for
            // schema generation.
            @XmlElement(required = true)
            @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
            @XmlSchemaType(name = "NCName")
            protected String name;
            // Written as an attribute named after the field, key, on the service element. It is
            // null when the attribute is absent and is collapsed the same way as name.
            @XmlAttribute
            @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
            @XmlSchemaType(name = "NMTOKEN")
            protected String key;

            public String getName() {
                return name;
            }

            public void setName(String value) {
                this.name = value;
            }

            public String getKey() {
                return key;
            }

            public void setKey(String value) {
                this.key = value;
            }

        }

    }

}
