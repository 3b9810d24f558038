package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Java class for LookupArgType complex type: one argument of a lookup, named, typed by where
 * its value comes from (HEADER, PARAMETER, XPATH, IDATA or LITERAL), with the path as content.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LookupArgType", propOrder = { "path" })
public class LookupArgType {

	@XmlValue
	protected String path;
	@XmlAttribute(name = "name", required = true)
	protected String name;
	@XmlAttribute(name = "type")
	protected String type;

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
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

	// Keys name, type and path (trimmed); null values get no key.
	public IData toIData() {
		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();
		if (name != null)
			cursor.insertAfter("name", name);
		if (type != null)
			cursor.insertAfter("type", type);
		if (path != null)
			cursor.insertAfter("path", path.trim());
		cursor.destroy();
		return idata;
	}
}
