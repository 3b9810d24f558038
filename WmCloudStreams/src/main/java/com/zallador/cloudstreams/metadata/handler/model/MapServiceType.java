package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Java class for MapServiceType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MapServiceType", propOrder = { "hint", "arg" })
public class MapServiceType {
	/***** Inner Class ****************************/
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "content" })
	public static class Arg {
		/** Field declaration for Arg. */

		@XmlValue
		protected String content;
		// name is required by the schema. The element text itself is held in content.
		@XmlAttribute(name = "name", required = true)
		protected String name;

		/**
		 * Gets the value of the content property, trimmed.
		 */
		public String getContent() {
			// Trims surrounding whitespace from the element text, so XML indentation is dropped,
			// and null stays null. toIData uses the raw field instead, so whitespace survives
			// there.
			if (this.content != null) {
				return content.trim();
			}
			return content;
		}

        /**
        *set the content with specified value
        *@param value
        */
		public void setContent(String value) {
			this.content = value;
		}

		/**
		 * Gets the value of the name property.
		 */
		public String getName() {
			return this.name;
		}

		/**
		 * Sets the name with the given values.
		 * 
		 * @param value
		 */
		public void setName(String value) {
			this.name = value;
		}

		/**
		 * Method to convert the argument to IData.
		 */
		public IData toIData() {
			IData idata = IDataFactory.create();
			IDataCursor cursor = idata.getCursor();
			cursor.insertAfter("name", name);
			// The untrimmed element text is written under the key value, matching
			// FormatterType.Arg's keys.
			cursor.insertAfter("value", content);
			cursor.destroy();
			return idata;
		}
	}

	/** Field declaration for MapServiceType. */
	protected String hint;
	// hint and arg carry no annotations and map to elements of the same names, hint first as
	// propOrder says.
	protected List<Arg> arg;
	@XmlAttribute(name = "nsName", required = true)
	protected String nsName;
	@XmlAttribute(name = "type")
	protected String type;

	/**
	 * Getter method for hint.
	 */
	public String getHint() {
		return hint;
	}

	/**
	 * Sets the hint with the given values.
	 * 
	 * @param value
	 */
	public void setHint(String value) {
		this.hint = value;
	}

	/**
	 * Gets the value of the arg property.
	 */
	public List<Arg> getArg() {
		// Lazily created. There is no setter, so args are added through this live list.
		if (this.arg == null) {
			this.arg = new ArrayList<Arg>();
		}
		return this.arg;
	}

	/**
	 * Getter method for nsName.
	 */
	public String getNsName() {
		return nsName;
	}

	/**
	 * Sets the Name space with the given values.
	 * 
	 * @param value
	 */
	public void setNsName(String value) {
		this.nsName = value;
	}

	/**
	 * Getter method for type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type with the given values.
	 * 
	 * @param value
	 */
	public void setType(String value) {
		this.type = value;
	}

	/**
	 * Method to convert MapService to IData.
	 * 
	 * @return
	 */
	public IData toIData() {
		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();
		// nsName is required and always written. type is written only when set.
		cursor.insertAfter("nsName", nsName);
		if (type != null) {
			cursor.insertAfter("type", type);
		}
		// This checks the field, so an arg list never requested adds no key. An empty list adds an
		// empty array.
		if (arg != null) {
			List<IData> argList = new ArrayList<IData>();
			for (Arg fmArg : arg) {
				argList.add(fmArg.toIData());
			}
			cursor.insertAfter("arg", argList.toArray(new IData[0]));
		}
		cursor.destroy();
		return idata;
	}
}
