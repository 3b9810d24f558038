package com.zallador.cloudstreams.metadata.handler.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for DocumentModelType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentModelType", propOrder = { "abstractObject" })
public class DocumentModelType {

	/* Field declaration for DocumentModelType*/
	protected List<AbstractObjectType> abstractObject;

	// abstractObject above has no annotation, so it maps to repeated abstractObject elements. The
	// attributes below carry the model's location.
	@XmlAttribute(name = "packageName")
	protected String packageName;

	@XmlAttribute(name = "nsName")
	protected String nsName;

	// Kept as Boolean so an absent attribute stays null rather than being forced to false.
	@XmlAttribute(name = "useInlineModel")
	protected Boolean useInlineModel;

	/**
	 * Getter method for AbstractObject. Gets the value of the abstractObject
	 * property.
	 */
	public List<AbstractObjectType> getAbstractObject() {
		// Lazily created. There is no setter, so callers fill the model through this live list.
		if (this.abstractObject == null) {
			this.abstractObject = new ArrayList<AbstractObjectType>();
		}
		return this.abstractObject;
	}

	/**
	 * Getter method for packageName.
	 * Gets the value of the packageName property.
	 */
	public String getPackageName() {
		return this.packageName;
	}

	/**
	 * Sets the packageName with the given values.
	 * 
	 * @param value
	 */
	public void setPackageName(String value) {
		this.packageName = value;
	}

	/**
	 * Getter method for Document Model Name. Gets the value of the nsName
	 * property.
	 */
	public String getNsName() {
		return this.nsName;
	}

	/**
	 * Sets the Document Model Name with the given values.
	 * 
	 * @param value
	 */
	public void setNsName(String value) {
		this.nsName = value;
	}

	/**
	 * Method to distinguish between inline Model and Model Document.
	 * Gets the value of the useInlineModel property, false when unset.
	 */

	public boolean isUseInlineModel() {
		// An absent attribute reads as false, so a model document is the default.
		// setUseInlineModel(null) restores that default.
		if (this.useInlineModel == null) {
			return false;
		} else {
			return this.useInlineModel;
		}
	}

	/**
	 * Sets for Document Model.
	 * 
	 * @param value
	 */
	public void setUseInlineModel(Boolean value) {
		this.useInlineModel = value;
	}

}
