package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 				The LookupType is used to translate the values from the source
 * 				document to the target document.
 * 			
 * 
 * <p>
 * Java class for LookupType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LookupType", propOrder = { "description", "args", "options" })
public class LookupType {

	// Unlike the other list properties in this model, these lists are not created on demand, so
	// getArgs and getOptions can return null.
	@XmlElementWrapper(name = "args")
	@XmlElement(name = "arg")
	protected List<LookupArgType> args;
	@XmlElementWrapper(name = "options")
	@XmlElement(name = "option")
	protected List<LookupOptionType> options;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "displayName")
	protected String displayName;
	@XmlAttribute(name = "description")
	protected String description;
	// Required by the schema, yet toIData still omits it when null, so consumers should treat
	// every key as optional.
	@XmlAttribute(name = "type", required = true)
	protected String type;
	@XmlAttribute(name = "ref", required = true)
	protected String ref;

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the args property.
	 * 
	 * @return list of {@link LookupArgType }, possibly null
	 * 
	 */
	public List<LookupArgType> getArgs() {
		return args;
	}

	/**
	 * Sets the value of the args property.
	 * 
	 * @param value
	 *            list of {@link LookupArgType }
	 * 
	 */
	public void setArgs(List<LookupArgType> value) {
		this.args = value;
	}

	/**
	 * Gets the value of the options property.
	 * 
	 * @return list of {@link LookupOptionType }, possibly null
	 * 
	 */
	public List<LookupOptionType> getOptions() {
		return options;
	}

	/**
	 * Sets the value of the options property.
	 * 
	 * @param value
	 *            list of {@link LookupOptionType }
	 * 
	 */
	public void setOptions(List<LookupOptionType> value) {
		this.options = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the displayName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Sets the value of the displayName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDisplayName(String value) {
		this.displayName = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setType(String value) {
		this.type = value;
	}

	/**
	 * Gets the value of the ref property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRef() {
		return ref;
	}

	/**
	 * Sets the value of the ref property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRef(String value) {
		this.ref = value;
	}

	public IData toIData() {

		// Keys are appended in the order ref, type, name, displayName, description, args, options.
		// Null attributes are left out entirely rather than stored as null.
		IData lookupIdata = IDataFactory.create();

		IDataCursor lookupCursor = lookupIdata.getCursor();

		if (ref != null)
			lookupCursor.insertAfter("ref", ref);

		if (type != null)
			lookupCursor.insertAfter("type", type);

		if (name != null)
			lookupCursor.insertAfter("name", name);

		if (displayName != null)
			lookupCursor.insertAfter("displayName", displayName);

		if (description != null)
			lookupCursor.insertAfter("description", description);

		// Do the args
		if (args != null && args != null && args.size() > 0) {

			// An empty list adds no key, so "args" is present only when there is at least one
			// entry.
			IData[] argsIData = new IData[args.size()];

			int i = 0;
			for (LookupArgType argType : args) {
				argsIData[i++] = argType.toIData();
			}

			lookupCursor.insertAfter("args", argsIData);
		}

		// Do the options
		if (options != null && options != null && options.size() > 0) {
			// Each option becomes its own document via LookupOptionType.toIData; an empty list
			// adds no "options" key.
			IData[] optionsIData = new IData[options.size()];

			int i = 0;
			for (LookupOptionType optionType : options) {
				optionsIData[i++] = optionType.toIData();
			}

			lookupCursor.insertAfter("options", optionsIData);
		}

		// Frees the cursor only; the returned document stays usable.
		lookupCursor.destroy();

		return lookupIdata;
	}

}
