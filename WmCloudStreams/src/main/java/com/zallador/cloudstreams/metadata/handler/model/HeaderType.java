/*
 * Binds a header's name, value, isRequired and isFixed attributes to plain string fields. The
 * binding uses field access, so the setters are not needed to fill it from XML. toIData copies the
 * fields into a new IData map in that key order.
 */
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
 * Java class for HeaderType complex type: a named HTTP header with its value and flags, kept as
 * plain strings like ParameterType.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HeaderType")
public class HeaderType {

	@XmlAttribute(name = "name", required = true)
	protected String name;
	@XmlAttribute(name = "value")
	protected String value;
	/**
	 * isRequired and isFixed are not parsed as booleans, so whatever text the XML holds passes
	 * through unchanged.
	 */
	@XmlAttribute(name = "isRequired")
	protected String isRequired;
	@XmlAttribute(name = "isFixed")
	protected String isFixed;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(String value) {
		this.isRequired = value;
	}

	public String getIsFixed() {
		return isFixed;
	}

	public void setIsFixed(String value) {
		this.isFixed = value;
	}

	// name is always written; the others only when present.
	public IData toIData() {
		IData idata = IDataFactory.create();
		IDataCursor idc = idata.getCursor();
		// A null name is still inserted, as a key with a null value, unlike the optional fields
		// below.
		idc.insertAfter("name", name);
		if (value != null)
			idc.insertAfter("value", value);
		if (isRequired != null)
			idc.insertAfter("isRequired", isRequired);
		if (isFixed != null)
			idc.insertAfter("isFixed", isFixed);
		idc.destroy();
		return idata;
	}
}
