package com.zallador.cloudstreams.deployment.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DeployProjectRequest complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="DeployProjectRequest">
 *   &lt;complexContent>
 *     &lt;extension base="DeployServicesRequest">
 *       &lt;sequence>
 *         &lt;element name="policies">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element ref="policyInfo" maxOccurs="unbounded"/>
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
@XmlType(name = "DeployProjectRequest", propOrder = {
    "policies"
})
public class DeployProjectRequest
    extends DeployServicesRequest
{

    // Extension appends this element after all inherited DeployServicesRequest elements, so
    // policies come last on the wire. A null value omits the wrapper.
    @XmlElement(required = true)
    protected DeployProjectRequest.Policies policies;

    /**
     * Gets the value of the policies property.
     * 
     * @return possible object is {@link DeployProjectRequest.Policies }
     * 
     */
    public DeployProjectRequest.Policies getPolicies() {
        return policies;
    }

    /**
     * Sets the value of the policies property.
     * 
     * @param value
     *            allowed object is {@link DeployProjectRequest.Policies }
     * 
     */
    public void setPolicies(DeployProjectRequest.Policies value) {
        this.policies = value;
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
     *         &lt;element ref="policyInfo" maxOccurs="unbounded"/>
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
        "policyInfo"
    })
    public static class Policies {

        // Entries are written as policyInfo elements in list order. The schema asks for at least
        // one.
        @XmlElement(required = true)
        protected List<PolicyInfo> policyInfo;

        /**
         * Gets the value of the policyInfo property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a
         * snapshot. Therefore any modification you make to the returned list
         * will be present inside the JAXB object. This is why there is not a
         * <CODE>set</CODE> method for the policyInfo property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getPolicyInfo().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link PolicyInfo }
         * 
         * 
         * @return the live list, created empty on first access
         */
        public List<PolicyInfo> getPolicyInfo() {
            // Created on first access because there is no setter, and unmarshalling may leave it
            // null.
            if (policyInfo == null) {
                policyInfo = new ArrayList<PolicyInfo>();
            }
            // Returns the live list. Changes here appear in the marshalled request.
            return this.policyInfo;
        }

    }

}
