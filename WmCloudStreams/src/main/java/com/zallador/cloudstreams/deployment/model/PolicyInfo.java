/*
 * A JAXB root element named policyInfo that pairs a ServiceRef with a Policy. The two are written
 * in that order, per propOrder. Policy holds a name plus a single arbitrary XML element as its
 * definition.
 */
package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A policy to attach to a deployed service: the service reference and the policy, named, with
 * its definition as XML content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyInfo", propOrder = {
        "serviceRef",
        "policy"
})
@XmlRootElement(name = "policyInfo")
public class PolicyInfo {

    // required=true marks the element as mandatory in the generated schema. Without schema
    // validation, unmarshalling leaves the field null when the element is missing.
    @XmlElement(required = true)
    protected ServiceRef serviceRef;
    @XmlElement(required = true)
    protected PolicyInfo.Policy policy;

    public ServiceRef getServiceRef() {
        return serviceRef;
    }

    public void setServiceRef(ServiceRef value) {
        this.serviceRef = value;
    }

    public PolicyInfo.Policy getPolicy() {
        return policy;
    }

    public void setPolicy(PolicyInfo.Policy value) {
        this.policy = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "policyName",
            "any"
    })
    public static class Policy {

        // Surrounding whitespace is trimmed and inner runs collapse to one space when read, e.g. "
        // gold  tier " becomes "gold tier".
        @XmlElement(required = true)
        @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
        @XmlSchemaType(name = "NCName")
        protected String policyName;
        // The policy definition, kept as the DOM element it arrived as.
        @XmlAnyElement
        protected Object any;

        public String getPolicyName() {
            return policyName;
        }

        public void setPolicyName(String value) {
            this.policyName = value;
        }

        public Object getAny() {
            return any;
        }

        // A single element is held, not a list, and it is written after policyName per propOrder.
        public void setAny(Object value) {
            this.any = value;
        }

    }

}
