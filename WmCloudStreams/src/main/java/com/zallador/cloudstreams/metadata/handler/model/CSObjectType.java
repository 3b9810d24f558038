package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CSObjectType complex type: the base of the named model objects, carrying a name,
 * a display name and a description.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CSObjectType", propOrder = { "description" })
public class CSObjectType {

	protected String description;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "displayName")
	protected String displayName;

	public CSObjectType() {
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Returns a new document holding name, displayName and description; null values get no key.
	 */
	public IData toIData() {
		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();
		if (name != null)
			cursor.insertAfter("name", name);
		if (displayName != null)
			cursor.insertAfter("displayName", displayName);
		if (description != null)
			cursor.insertAfter("description", description);
		cursor.destroy();
		return idata;
	}
}
