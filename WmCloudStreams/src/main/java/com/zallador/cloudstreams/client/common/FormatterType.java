package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for a formatter element: a required service attribute, an optional type and a list
 * of arg children. toIData and fromIData carry the same fields as IData.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FormatterType", propOrder = {
    "arg"
})
public class FormatterType {

    protected List<Arg> arg;
    @XmlAttribute(name = "service", required = true)
    protected String service;
    @XmlAttribute(name = "type")
    protected String type;

    /**
     * Gets the value of the arg property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arg property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArg().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FormatterType.Arg }
     * 
     * 
     */
    public List<Arg> getArg() {
        if (arg == null) {
            arg = new ArrayList<Arg>();
        }
        return this.arg;
    }

    /**
     * Gets the value of the service property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getService() {
        return service;
    }

    /**
     * Sets the value of the service property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setService(String value) {
        this.service = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Arg {

        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "value", required = true)
        protected String value;

        /**
         * Gets the value of the name property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setName(String value) {
            this.name = value;
        }

        /**
         * Gets the value of the value property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setValue(String value) {
            this.value = value;
        }

		/**
		 * Both keys are always written, even when their values are null.
		 */
		public IData toIData() {
			IData idata = IDataFactory.create();
			IDataCursor cursor = idata.getCursor();
			cursor.insertAfter("name", name);
			cursor.insertAfter("value", value);
			cursor.destroy();
			return idata;
		}

		/**
		 * A null input is ignored. Otherwise both fields are replaced from idata, not merged with
		 * their current values.
		 */
		public void fromIData(IData idata) {
			if (idata == null) {
				return;
			}
			IDataCursor cursor = idata.getCursor();
			this.name = IDataUtil.getString(cursor, "name");
			this.value = IDataUtil.getString(cursor, "value");
			cursor.destroy();
		}
    }


	// "service" is always written and "type" only when non-null. "arg" is written only once the
	// list exists, so an object whose list was never touched has no "arg" key, while an empty list
	// gives an empty array.
	public IData toIData(){
		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();
		cursor.insertAfter("service", service);
		if (type != null){
			cursor.insertAfter("type", type);
		}
		if ( arg != null) {
			List<IData> argList = new ArrayList<IData>();
			FormatterType.Arg fmArg;
			for (Iterator<Arg> iterator = this.getArg().iterator(); iterator.hasNext();) {
				fmArg = iterator.next();
				argList.add(fmArg.toIData());
			}
			cursor.insertAfter("arg", argList.toArray(new IData[]{}));
		}
		cursor.destroy();
		return idata;
	}

	
	// service and type are replaced, but the parsed args are appended to the current list. Calling
	// this twice on one object therefore accumulates arg entries.
	public void fromIData(IData idata) {
		if (idata == null) {
			return;
		}
		IDataCursor cursor = idata.getCursor();

		this.service = IDataUtil.getString(cursor, "service");
		this.type = IDataUtil.getString(cursor, "type");

		IData[] args = IDataUtil.getIDataArray(cursor, "arg");
		FormatterType.Arg formatterArg;
		if (args != null) {
			for (IData argIData : args) {
				formatterArg = new FormatterType.Arg();
				formatterArg.fromIData(argIData);
				this.getArg().add(formatterArg);
			}
		}
		cursor.destroy();
	}

}
