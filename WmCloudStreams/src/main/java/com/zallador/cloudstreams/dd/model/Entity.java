package com.zallador.cloudstreams.dd.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Entity complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Entity">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="entityName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="docType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element ref="{http://www.zallador.com/cloudstreams/datadictionary/model}supportedInteractions"/>
 *         &lt;element ref="{http://www.zallador.com/cloudstreams/datadictionary/model}fields"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Entity", propOrder = {
    "entityName",
    "docType",
    "supportedInteractions",
    "fields"
})
public class Entity {

    // Matched with equals against business object names, so the comparison is case-sensitive.
    @XmlElement(required = true)
    protected String entityName;
    
    @XmlElement(required = true)
    protected String docType;
    
    // Unlike fields, there is no empty default. This is null when the element is absent, so
    // callers check it before use.
    protected SupportedInteractions supportedInteractions;
    
    // Field elements are each named "field" and sit inside one "fields" wrapper element.
    @XmlElementWrapper(name = "fields")
    @XmlElement(name = "field")
    protected List<Field> fields;

    /**
     * Gets the value of the entityName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * Sets the value of the entityName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEntityName(String value) {
        this.entityName = value;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String value) {
        this.docType = value;
    }

   
    public SupportedInteractions getSupportedInteractions() {
        return supportedInteractions;
    }

    
    public void setSupportedInteractions(SupportedInteractions value) {
        this.supportedInteractions = value;
    }

    
    // Never returns null. An entity without fields gets an empty live list.
    public List<Field> getFields() {
        if (fields == null) {
        	fields = new ArrayList<Field>();
        }
        return fields;
    }

}
