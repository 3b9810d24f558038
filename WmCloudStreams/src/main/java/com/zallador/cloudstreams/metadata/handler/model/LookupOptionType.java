package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for LookupOptionType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LookupOptionType")
public class LookupOptionType extends CSObjectType {

	public LookupOptionType() {

	}

	/**
	 * An option document contains the values defined for the lookup option.
	 */
	@Override
	public IData toIData() {
		// Adds no keys of its own; the option document is exactly what CSObjectType.toIData
		// builds.
		return super.toIData();
	}

}
