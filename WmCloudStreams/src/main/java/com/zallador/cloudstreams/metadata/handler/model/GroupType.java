package com.zallador.cloudstreams.metadata.handler.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for GroupType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupType", propOrder = { "fields" })
public class GroupType extends CSObjectType {

	/* Field declared for group */
	@XmlElementWrapper(name = "fields")
	@XmlElement(name = "field", required = true)
	protected List<FieldType> fields;

	@XmlAttribute(name = "type")
	protected String type;

	/**
	 * Gets the value of the fields property.
	 */
	public List<FieldType> getFields() {
		// Lazily created live list. There is no setter for fields.
		if (this.fields == null) {
			this.fields = new ArrayList<FieldType>();
		}
		return this.fields;
	}
	
	/**
	 * Gets the value of the type property.
	 */
	
	public String getType() {
		// An absent type reads as "custom". The field itself stays null, so no type attribute is
		// produced when marshalling.
		if (this.type == null) {
			return "custom";
		} else {
			return this.type;
		}
	}

	/**
	 * Sets the type with the given values.
	 * 
	 * @param value
	 */
	public void setType(String value) {
		this.type = value;
	}

}
