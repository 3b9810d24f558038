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
 * Java class for ReferenceType complex type: one reference of a handler, by name and type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReferenceType")
public class ReferenceType {

	@XmlAttribute(name = "name", required = true)
	protected String name;
	@XmlAttribute(name = "type")
	protected String type;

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

	// Keys name and type; null values get no key.
	public IData toIData() {
		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();
		if (name != null)
			cursor.insertAfter("name", name);
		if (type != null)
			cursor.insertAfter("type", type);
		cursor.destroy();
		return idata;
	}
}
