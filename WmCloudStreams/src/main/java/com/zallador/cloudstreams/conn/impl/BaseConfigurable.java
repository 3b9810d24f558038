package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConfigField;
import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.CustomField;
import com.zallador.cloudstreams.conn.api.FieldType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * General class supporting configuration utilities
 */
public class BaseConfigurable {
	
	/**
	 * Configuration group alias
	 */
	private String alias = null;
	
	/**
	 * List of custom fields
	 */
	protected List<CustomField> customFields = null;
	
	/**
	 * Reflection-based utility for retrieving all ConfigField information
	 */
	private ConfigBeanHelper cfgHelper = null;
	
	/**
	 * Constructs the configuration item with given alias
	 * @param alias alias
	 */
	public BaseConfigurable(String alias) {
		this.alias = alias;
		// customFields starts as an empty list, never null, so addCustomField can append without a
		// check.
		this.customFields = new ArrayList<CustomField>();
	}
	/**
	 * Leaves alias null. Subclasses that need an alias override getAlias(), as
	 * BaseConfigurableGroup does.
	 */
	public BaseConfigurable() {
		this.customFields = new ArrayList<CustomField>();
	}
	
	/**
	 * Configuration group alias
	 * @return Alias identifying the configurable object
	 */
	public String getAlias() {
		return alias;
	}
	
	/**
	 * Retrieve list of all annotated ConfigField types in this and all parent classes
	 * @see #getFields()
	 * @return ConfigField collection, containing all field descriptions
	 * @throws ConnectionFactoryException unable to retrieve config fields
	 */
	public Collection<ConfigField> getConfigFields() throws ConnectionFactoryException {
		return getConfigHelper().getConfigFields();
	}
	/**
	 * Returns one entry per config field, in helper order. A field whose getter returns null, or
	 * whose value is not Serializable, still gets an entry with no value set. The non-Serializable
	 * case is only logged at debug level.
	 */
	public Collection<ConfigFieldValue> getConfigFieldValues() throws ConnectionFactoryException {
		Collection<ConfigField> configFields = getConfigHelper().getConfigFields();
		ArrayList<ConfigFieldValue> configFieldValues = new ArrayList<ConfigFieldValue>();
		
		Object value = null;
		ConfigFieldValue configFieldValue = null;
		if(configFields != null) 
		{
			for(ConfigField configField: configFields) 
			{
				value = getConfigHelper().getValue(configField.getField(), configField.getPropertyName(), this);
				configFieldValue = new ConfigFieldValue(configField);
				if(value != null)
				{
					if(value instanceof Serializable) {
						configFieldValue.setValue((Serializable) value);
					}
					else {
						ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0039", new Object[]{configField.getField().key(), value});
					}
				}
				configFieldValues.add(configFieldValue);
			}
		}
		return configFieldValues;
	}
	/**
	 * Assign custom fields, no previous custom fields will be removed
	 * @param fields
	 * @throws ConnectionFactoryException
	 */
	public void setCustomFields(Collection<CustomField> fields) throws ConnectionFactoryException {
		// Only appends: existing custom fields are kept, and a null collection does nothing.
		if(fields != null) {
			for(CustomField field: fields) {
				addCustomField(field);
			}
		}
	}
	/**
	 * Append custom field
	 * @param field
	 * @throws ConnectionFactoryException
	 */
	void addCustomField(CustomField field) throws ConnectionFactoryException {
		// Null fields are ignored. An empty key, or a group alias that differs from this object's
		// alias, is reported through the logger. Requires getAlias() to be non-null.
		if(field != null) {
			if(StringUtil.isEmpty(field.getKey()))
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0030", new Object[0]);
			if(getAlias().equals(field.getGroupAlias())) 
				customFields.add(field);
			else 
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0029", new Object[]{field.getKey(), field.getGroupAlias(), getAlias()});
		}
	}
	/**
	 * Returns the internal list itself, so changes made by callers affect this object.
	 */
	public Collection<CustomField> getCustomFields() {
		return customFields;
	}
	/**
	 * All uniquely annotated FieldType types in all super classes 
	 * @return set of FieldType annotations; a duplicate FieldType raises an error
	 */
	protected Collection<FieldType> getFields() {
		HashSet<FieldType> annotatedFields = new HashSet<FieldType>();
		Collection<ConfigField> fields = getConfigHelper().getConfigFields();
		FieldType fieldType = null;
		for(ConfigField field: fields) {
			fieldType = field.getField();
			// HashSet.add returns false on a repeat, so the second field with the same FieldType
			// is reported with its key and this alias.
			if(!annotatedFields.add(fieldType)) {
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0013", new Object[]{fieldType.key(), getAlias()});
			}
		}
		return annotatedFields;
	}
	/**
	 * Initialize helper utility for performing Java reflection-based operations
	 * @return helper
	 * @throws ConnectionFactoryException attempting to use helper for non-compliant classes
	 */
	protected ConfigBeanHelper getConfigHelper() throws ConnectionFactoryException {
        // Created once and then cached, using getAlias() at first use, so the alias must be
        // available before any config call. getClass() is the runtime subclass, so that subclass's
        // annotated fields are included.
        if (cfgHelper == null)
        	cfgHelper = new ConfigBeanHelper(getAlias(), getClass());
        return cfgHelper;
    }
}
