package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for HandlerType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HandlerType", propOrder = { "references" })
public class HandlerType {

	// With FIELD access and no annotation, this maps to a child element named "references".
	protected ReferencesType references;
	@XmlAttribute(name = "nsName")
	protected String nsName;
	@XmlAttribute(name = "type")
	protected String type;

	/**
	 * Gets the value of the references property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link ReferencesType }
	 *         
	 */
	public ReferencesType getReferences() {
		return references;
	}

	/**
	 * Sets the value of the references property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link ReferencesType }
	 *            
	 */
	public void setReferences(ReferencesType value) {
		this.references = value;
	}

	/**
	 * Gets the value of the nsName property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getNsName() {
		return nsName;
	}

	/**
	 * Sets the value of the nsName property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setNsName(String value) {
		this.nsName = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 *            
	 */
	public void setType(String value) {
		this.type = value;
	}

	// Builds a new document on each call. nsName and type are inserted even when null, while
	// references is added only when present.
	public IData toIData() {

		IData handlerIdata = IDataFactory.create();
		IDataCursor idc = handlerIdata.getCursor();

		idc.insertAfter("nsName", nsName);
		idc.insertAfter("type", type);

		if (references != null) {
			// Takes the "references" entry out of the ReferencesType document, so the value is not
			// nested under a second "references" key.
			idc.insertAfter("references", ValuesEmulator.get(this.references.toIData(), "references"));
		}

		// Frees the cursor; the returned document remains usable.
		idc.destroy();
		return handlerIdata;
	}

}
