package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AddPolicyRequest complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AddPolicyRequest">
 *   &lt;complexContent>
 *     &lt;extension base="BaseDeployMessage">
 *       &lt;sequence>
 *         &lt;element name="update" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false"/>
 *         &lt;element name="policyInfo" type="PolicyInfo"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddPolicyRequest", propOrder = {
    "update",
    "policyInfo"
})
public class AddPolicyRequest
    extends BaseDeployMessage
{

    // A primitive, so it is always written. A missing element reads as false, matching the schema
    // default.
    @XmlElement(defaultValue = "false")
    protected boolean update;
    // Required only in the schema. A request without this element unmarshals with a null policy.
    @XmlElement(required = true)
    protected PolicyInfo policyInfo;

    /**
     * Gets the value of the update property.
     * 
     */
    public boolean isUpdate() {
        return update;
    }

    /**
     * Sets the value of the update property.
     * 
     */
    public void setUpdate(boolean value) {
        this.update = value;
    }

    /**
     * Gets the value of the policyInfo property.
     * 
     * @return possible object is {@link PolicyInfo }
     * 
     */
    public PolicyInfo getPolicyInfo() {
        return policyInfo;
    }

    /**
     * Sets the value of the policyInfo property.
     * 
     * @param value
     *            allowed object is {@link PolicyInfo }
     * 
     */
    public void setPolicyInfo(PolicyInfo value) {
        this.policyInfo = value;
    }

}
