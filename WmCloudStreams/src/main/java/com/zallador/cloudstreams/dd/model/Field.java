package com.zallador.cloudstreams.dd.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * This is bound by JAXB through its fields. The three lists are child elements in propOrder order,
 * and the remaining members are XML attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Field", propOrder = {
    "picklistValues",
    "constraints",
    "field"
})
public class Field {

    protected List<String> picklistValues;
    protected List<Constraint> constraints;
    // Nested field elements make this a recursive tree of Field objects.
    protected List<Field> field;
    // The name is compared against a record's fieldLabel value when required fields are marked.
    @XmlAttribute(name = "name")
    protected String name;
    // These are Boolean wrappers so that an absent attribute stays null. Each boolean getter reads
    // null as false.
    @XmlAttribute(name = "isNillable")
    protected Boolean isNillable;
    @XmlAttribute(name = "defaultedOnCreate")
    protected Boolean defaultedOnCreate;
    @XmlAttribute(name = "isUpdatable")
    protected Boolean isUpdatable;
    @XmlAttribute(name = "isUpsertable")
    protected Boolean isUpsertable;
    @XmlAttribute(name = "isCreateable")
    protected Boolean isCreateable;
    @XmlAttribute(name = "isQueryable")
    protected Boolean isQueryable;
    @XmlAttribute(name = "isCustom")
    protected Boolean isCustom;
    @XmlAttribute(name = "requiresLookup")
    protected Boolean requiresLookup;
    @XmlAttribute(name = "editablePicklist")
    protected Boolean editablePicklist;

    // The list is created lazily, so this never returns null. The live list is returned, and
    // changes to it are kept in this object.
    public List<String> getPicklistValues() {
        if (picklistValues == null) {
            picklistValues = new ArrayList<String>();
        }
        return this.picklistValues;
    }

    /**
     * Gets the value of the constraints field.
     * 
     * @return
     *     list of {@link Constraint }
     */
    public List<Constraint> getConstraints() {
        // This is created lazily like the picklist values, and it is the live list, not a copy.
        if (constraints == null) {
            constraints = new ArrayList<Constraint>();
        }
        return this.constraints;
    }


    /**
     * Gets the value of the field field.
     * 
     * @return
     *     list of {@link Field }
     *     
     */
    public List<Field> getField() {
        // An empty list, not null, means the field has no nested fields.
        if (field == null) {
            field = new ArrayList<>();
        }
        return  field;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the isNillable property.
     * 
     * @return
     *     the value, or false if not set
     *     
     */
    public boolean isNillable() {
        // A missing isNillable attribute reads as false, so the field is treated as not nillable
        // and can count as required.
        if (isNillable == null) {
            return false;
        } else {
            return isNillable;
        }
    }

    /**
     * Sets the value of the isNillable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsNillable(Boolean value) {
        // Passing null returns the attribute to unset, and isNillable() then reports false.
        this.isNillable = value;
    }

    /**
     * Gets the value of the defaultedOnCreate property.
     * 
     * @return
     *     the value, or false if not set
     *     
     */
    public boolean isDefaultedOnCreate() {
        if (defaultedOnCreate == null) {
            return false;
        } else {
            return defaultedOnCreate;
        }
    }

    /**
     * Sets the value of the defaultedOnCreate property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDefaultedOnCreate(Boolean value) {
        this.defaultedOnCreate = value;
    }

    /**
     * Gets the value of the isUpdatable property.
     * 
     * @return
     *     the value, or false if not set
     *     
     */
    public boolean isUpdatable() {
        if (isUpdatable == null) {
            return false;
        } else {
            return isUpdatable;
        }
    }

    /**
     * Sets the value of the isUpdatable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsUpdatable(Boolean value) {
        this.isUpdatable = value;
    }

    /**
     * Gets the value of the isUpsertable property.
     * 
     * @return
     *     the value, or false if not set
     *     
     */
    public boolean isUpsertable() {
        if (isUpsertable == null) {
            return false;
        } else {
            return isUpsertable;
        }
    }

    /**
     * Sets the value of the isUpsertable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsUpsertable(Boolean value) {
        this.isUpsertable = value;
    }

    /**
     * Gets the value of the isCreateable property.
     * 
     * @return
     *     the value, or false if not set
     *     
     */
    public boolean isCreateable() {
        if (isCreateable == null) {
            return false;
        } else {
            return isCreateable;
        }
    }

    /**
     * Sets the value of the isCreateable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsCreateable(Boolean value) {
        this.isCreateable = value;
    }

    /**
     * Gets the value of the isQueryable property.
     * 
     * @return
     *     the value, or false if not set
     *     
     */
    public boolean isQueryable() {
        if (isQueryable == null) {
            return false;
        } else {
            return isQueryable;
        }
    }

    /**
     * Sets the value of the isQueryable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsQueryable(Boolean value) {
        this.isQueryable = value;
    }

    /**
     * Gets the value of the isCustom property.
     * 
     * @return
     *     the value, or false if not set
     *     
     */
    public boolean isCustom() {
        if (isCustom == null) {
            return false;
        } else {
            return isCustom;
        }
    }

    /**
     * Sets the value of the isCustom property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsCustom(Boolean value) {
        this.isCustom = value;
    }

    /**
     * Gets the value of the requiresLookup property.
     * 
     * @return
     *     the value, or false if not set
     *     
     */
    public boolean requiresLookup() {
        // An unset value reads as false. This getter has no "is" prefix, unlike the others.
        if (requiresLookup == null) {
            return false;
        } else {
            return requiresLookup;
        }
    }

    /**
     * Sets the value of the requiresLookup property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setRequiresLookup(Boolean value) {
        this.requiresLookup = value;
    }

    /**
     * Gets the value of the editablePicklist property.
     * 
     * @return
     *     the value, or false if not set
     *     
     */
    public boolean isEditablePicklist() {
        if (editablePicklist == null) {
            return false;
        } else {
            return editablePicklist;
        }
    }

    /**
     * Sets the value of the editablePicklist property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setEditablePicklist(Boolean value) {
        this.editablePicklist = value;
    }

}
