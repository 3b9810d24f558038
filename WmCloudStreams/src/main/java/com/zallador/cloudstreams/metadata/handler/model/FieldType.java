package com.zallador.cloudstreams.metadata.handler.model;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FieldType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldType")
public class FieldType extends CSObjectType {

	/**
	 * Every flag below is a Boolean so an absent XML attribute stays null; each getter then picks
	 * its own default.
	 */
	@XmlAttribute(name = "type")
	protected String type;
	@XmlAttribute(name = "signature")
	protected String signature;
	@XmlAttribute(name = "isRequired")
	protected Boolean isRequired;
	@XmlAttribute(name = "isEncrypted")
	protected Boolean isEncrypted;
	@XmlAttribute(name = "isNillable")
	protected Boolean isNillable;
	@XmlAttribute(name = "isHidden")
	protected Boolean isHidden;
	@XmlAttribute(name = "isArray")
	protected Boolean isArray;
	@XmlAttribute(name = "defaultValue")
	protected String defaultValue;
	@XmlAttribute(name = "allowedValues")
	protected String allowedValues;
	@XmlAttribute(name = "dynamicValues")
	protected String dynamicValues;
	@XmlAttribute(name = "isOverride")
	protected Boolean isOverride;
	@XmlAttribute(name = "modelType")
	protected FieldModelType modelType;
	@XmlAttribute(name = "lookupService")
	protected String lookupService;
	@XmlAttribute(name = "isRuntime")
	protected Boolean isRuntime;
	@XmlAttribute(name = "isMultiSelect")
	protected Boolean isMultiSelect;
	@XmlAttribute(name = "isFormattable")
	protected Boolean isFormattable;

	public void setIsFormattable(Boolean isFormattable) {
		this.isFormattable = isFormattable;
	}

	/**
	 * Returns false when the attribute was never set.
	 */
	public boolean isIsFormattable() {
		return (Objects.isNull(isFormattable) ? false : isFormattable.booleanValue());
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
	 * Gets the value of the signature property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * Sets the value of the signature property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSignature(String value) {
		this.signature = value;
	}

	/**
	 * Gets the value of the isRequired property.
	 * 
	 * @return false if the property is not set
	 * 
	 */
	public boolean isIsRequired() {
		if (isRequired == null) {
			return false;
		} else {
			return isRequired;
		}
	}

	/**
	 * Sets the value of the isRequired property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setIsRequired(Boolean value) {
		this.isRequired = value;
	}

	/**
	 * Gets the value of the isEncrypted property.
	 * 
	 * @return false if the property is not set
	 * 
	 */
	public boolean isIsEncrypted() {
		if (isEncrypted == null) {
			return false;
		} else {
			return isEncrypted;
		}
	}

	/**
	 * Sets the value of the isEncrypted property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setIsEncrypted(Boolean value) {
		this.isEncrypted = value;
	}

	/**
	 * Gets the value of the isNillable property.
	 * 
	 * @return true if the property is not set
	 * 
	 */
	public boolean isIsNillable() {
		// This is the only flag in this class that defaults to true when unset, so a field with no
		// isNillable attribute accepts null.
		if (isNillable == null) {
			return true;
		} else {
			return isNillable;
		}
	}

	/**
	 * Sets the value of the isNillable property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setIsNillable(Boolean value) {
		this.isNillable = value;
	}

	/**
	 * Gets the value of the isHidden property.
	 * 
	 * @return false if the property is not set
	 * 
	 */
	public boolean isIsHidden() {
		if (isHidden == null) {
			return false;
		} else {
			return isHidden;
		}
	}

	/**
	 * Sets the value of the isHidden property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setIsHidden(Boolean value) {
		this.isHidden = value;
	}

	/**
	 * Gets the value of the isArray property.
	 * 
	 * @return false if the property is not set
	 * 
	 */
	public boolean isIsArray() {
		if (isArray == null) {
			return false;
		} else {
			return isArray;
		}
	}

	/**
	 * Sets the value of the isArray property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setIsArray(Boolean value) {
		this.isArray = value;
	}

	/**
	 * Gets the value of the defaultValue property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Sets the value of the defaultValue property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDefaultValue(String value) {
		this.defaultValue = value;
	}

	/**
	 * Gets the value of the allowedValues property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAllowedValues() {
		return allowedValues;
	}

	/**
	 * Sets the value of the allowedValues property.
	 * 
	 * @param allowedValues
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAllowedValues(String allowedValues) {
		this.allowedValues = allowedValues;
	}

	public String getDynamicValues() {
		return this.dynamicValues;
	}

	public void setDynamicValues(String dynamicValues) {
		this.dynamicValues = dynamicValues;
	}

	/**
	 * Unlike the other flags, this returns the raw Boolean, so it is null until XML or setOverride
	 * sets it.
	 */
	public Boolean isOverride() {
		return this.isOverride;
	}

	/**
	 * Takes a primitive, so once the value is set it can never be put back to unset (null).
	 */
	public void setOverride(boolean isOverride) {
		this.isOverride = isOverride;
	}

	/**
	 * Gets the value of the modelType property.
	 * 
	 * @return possible object is {@link FieldModelType }, or null if not set
	 * 
	 */
	public FieldModelType getModelType() {
		if (modelType != null) {
			return modelType;
		} else {
			return null;
		}

	}

	/**
	 * Sets the value of the modelType property.
	 * 
	 * @param modelType
	 *            allowed object is {@link FieldModelType }
	 * 
	 */
	public void setModelType(FieldModelType modelType) {
		this.modelType = modelType;
	}

	public String getLookupService() {
		return lookupService;
	}

	public void setLookupService(String lookupService) {
		this.lookupService = lookupService;
	}

	/**
	 * Can the field be set/displayed at runtime?
	 */
	public Boolean isIsRuntime() {
		// Never returns null despite the Boolean return type; unset means false.
		if (isRuntime == null) {
			return false;
		} else {
			return isRuntime;
		}
	}

	public void setIsRuntime(Boolean isRuntime) {
		this.isRuntime = isRuntime;
	}

	/**
	 * MultiSelect or MultiEntry for allowed values
	 */
	public Boolean isIsMultiSelect() {
		// May return null when the attribute is absent, so callers must not unbox it directly.
		return isMultiSelect;
	}

	public void setIsMultiSelect(Boolean isMultiSelect) {
		this.isMultiSelect = isMultiSelect;
	}

	/**
	 * Does this field consist of a reference to a lookup to determine
	 * dynamic allowed values during design time.
	 */
	public boolean containsDynamicAllowedValues() {
		// Leading and trailing whitespace is ignored, so " $ref#x " counts as dynamic; null or
		// blank values never do.
		return !StringUtil.isNullEmptyOrBlankString(allowedValues) && allowedValues.trim().startsWith("$ref#");
	}

	/**
	 * The dynamic allowed values service for this field. Return null if the
	 * allowed value service is not specified in the correct format.
	 */
	public String getDynamicAllowedValuesService() {
		if (!containsDynamicAllowedValues())
			return null;
		// Drops the five-character "$ref#" prefix after trimming, e.g. "$ref#a.b:svc" gives
		// "a.b:svc".
		String nsName = allowedValues.trim().substring(5);
		// A null result from NSName.validateName means the name passed; any other result yields
		// null, the same as a missing prefix.
		return (NSName.validateName(nsName) == null) ? nsName : null;
	}

	@Override
	public IData toIData() {

		// None of this class's attributes are added here; the document holds only what
		// CSObjectType.toIData builds.
		return super.toIData();
	}
}
