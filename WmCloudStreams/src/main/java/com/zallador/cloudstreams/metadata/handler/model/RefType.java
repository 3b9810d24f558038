package com.zallador.cloudstreams.metadata.handler.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * It define, elements that will be associated with CSObjects
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefType")
public class RefType 
{

    /**
     * A single type string. Nothing here checks or restricts its value.
     */
    @XmlAttribute(name = "type")
    protected String type;
    
    /**
     * values arrives as one attribute string. Any list inside it is not split here.
     */
    @XmlAttribute(name = "values")
    protected String values;

    /**
     * Returns ReferenceType
     * 
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * Set Reference Type
     * 
     * @param value 
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Returns reference value which is usually the id of the csobject to which
     * the references is made
     * 
     * @return : value
     */
    public String getValues() {
        return values;
    }
    
    public void setValues(String values) {
        this.values = values;
    }
}
