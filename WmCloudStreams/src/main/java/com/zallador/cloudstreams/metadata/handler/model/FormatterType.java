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

/**
 * Java class for FormatterType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FormatterType", propOrder = { "arg" })
public class FormatterType {
	/**
	 * Name/value argument passed to the formatter service.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Arg {

		/**
		 * Both attributes are required by the schema. toIData writes them without checking for
		 * null.
		 */
		@XmlAttribute(name = "name", required = true)
		protected String name;
		@XmlAttribute(name = "value", required = true)
		protected String value;

		/**
		 * Gets the value of the name property.
		 * 
		 */
		public String getName() {
			return name;
		}

		/**
		 * Sets the name of the argument.
		 * 
		 */
		public void setName(String value) {
			this.name = value;
		}

		/**
		 * Gets the value of the value property.
		 * 
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Sets the value of the argument.
		 * 
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Method to convert the argument to IData.
		 * 
		 * @return idata.
		 */
		public IData toIData() {
			IData idata = IDataFactory.create();
			IDataCursor cursor = idata.getCursor();
			// Both keys are always written, named name and value, matching MapServiceType.Arg.
			cursor.insertAfter("name", name);
			cursor.insertAfter("value", value);
			cursor.destroy();
			return idata;
		}
	}

	/*--field declared of FormatterType*/
	protected List<Arg> arg;
	@XmlAttribute(name = "service", required = true)
	protected String service;
	@XmlAttribute(name = "type")
	protected String type;

	/**
	 * Gets the value of the arg property.
	 * 
	 */
	public List<Arg> getArg() {
		// Lazily created. There is no setter, so args are added through this live list.
		if (arg == null) {
			arg = new ArrayList<Arg>();
		}
		return this.arg;
	}

	/**
	 * Gets the value of the service property.
	 * 
	 */
	public String getService() {
		return service;
	}

	/**
	 * Sets the service of formatterType.
	 * 
	 */
	public void setService(String value) {
		this.service = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type of formatterType.
	 * 
	 */
	public void setType(String value) {
		this.type = value;
	}

	/**
	 * Method to convert FormatterType to IData.
	 * 
	 * @return idata.
	 */
	public IData toIData() {
		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();
		// service is required in the XML, so it is always written. type is written only when
		// present.
		cursor.insertAfter("service", service);
		if (type != null) {
			cursor.insertAfter("type", type);
		}
		// This checks the field rather than calling getArg(), so conversion never creates a list.
		// An existing but empty list still yields an empty arg array.
		if (arg != null) {
			List<IData> argList = new ArrayList<IData>();
			for (Arg fmArg : arg) {
				argList.add(fmArg.toIData());
			}
			// Args become an IData array in list order. For example, two args give arg[0] and
			// arg[1].
			cursor.insertAfter("arg", argList.toArray(new IData[0]));
		}
		cursor.destroy();
		return idata;
	}
}
