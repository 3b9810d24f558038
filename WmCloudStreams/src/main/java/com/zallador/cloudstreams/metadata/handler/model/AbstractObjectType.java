/*
 * JAXB binds the fields directly: lookup entries become child elements and the other four fields
 * become attributes. getLookup creates the list on demand and hands back the live list, so callers
 * add lookups through it. isFixed folds an absent attribute into false.
 */
package com.zallador.cloudstreams.metadata.handler.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AbstractObjectType complex type: an abstract object of a document model with
 * its type, default value, fixed flag and lookups.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbstractObjectType", propOrder = { "lookup" })
public class AbstractObjectType {

	protected List<LookupType> lookup;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "type")
	protected String type;
	@XmlAttribute(name = "defaultValue")
	protected String defaultValue;
	// Boolean so that a missing attribute stays null. setFixed takes a primitive, so once it is
	// called the field cannot return to null.
	@XmlAttribute(name = "isFixed")
	protected Boolean fixed;

	public List<LookupType> getLookup() {
		if (lookup == null) {
			lookup = new ArrayList<LookupType>();
		}
		return this.lookup;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String value) {
		this.defaultValue = value;
	}

	public boolean isFixed() {
		// Null and false both give false, so XML without isFixed reads as not fixed.
		return fixed != null && fixed;
	}

	public void setFixed(boolean value) {
		this.fixed = value;
	}
}
