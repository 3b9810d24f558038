package com.zallador.cloudstreams.dd.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Datadictionary complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Datadictionary">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.zallador.com/cloudstreams/datadictionary/model}entities"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlRootElement(name = "datadictionary")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Datadictionary", propOrder = {
    "entities"
})
public class DataDictionary {

	// Entity elements sit inside one "entities" wrapper element. This mapping does not go through
	// the Entities type.
	@XmlElementWrapper(name = "entities")
    @XmlElement(name = "entity")
    protected List<Entity> entities;

    // Never returns null. A file without entities yields an empty list, and the live list is
    // returned.
    public List<Entity> getEntities() {
        if (entities == null) {
            entities = new ArrayList<Entity>();
        }
        return this.entities;
    }

}
