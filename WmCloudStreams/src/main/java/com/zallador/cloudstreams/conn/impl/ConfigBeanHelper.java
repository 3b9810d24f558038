/*
 * Uses JavaBeans introspection to find the fields of a bean class that carry a FieldType
 * annotation and have a matching bean property. It keeps one ConfigField and one
 * PropertyDescriptor for each such field, keyed by field name. The getters and setters then call
 * the property's read or write method by reflection. Reflection failures are passed to
 * ConnectionFactoryLogger, which raises a ConnectionFactoryException.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConfigField;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.FieldType;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigBeanHelper {
	private String groupAlias = null;
	/**
	 * Both maps are filled together in addFields, so they always share the same keys.
	 * LinkedHashMap keeps the order in which fields were found.
	 */
	private Map<String, PropertyDescriptor> propertyMap = null;
	private Map<String, ConfigField> cfgFieldMap = null;
	public ConfigBeanHelper(String groupAlias, Class beanClass) throws ConnectionFactoryException {
		try {
			this.groupAlias = groupAlias;
			this.propertyMap = new LinkedHashMap<String, PropertyDescriptor>();
			this.cfgFieldMap = new LinkedHashMap<String, ConfigField>();
			addFields(beanClass);	
		} catch(Exception e) {
			// Any exception during introspection ends up here, so a class that cannot be
			// introspected fails at construction and not on later calls.
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0028", new Object[]{beanClass.getName(), e.getMessage()}, e);
		}
	}
	// Collects FieldType-annotated fields with bean properties, superclasses first
	private void addFields(Class beanClass) throws Exception {
		if(beanClass != null) {
			Class parentClass = beanClass.getSuperclass();
			// Recursing before reading this class puts superclass fields first. If a subclass
			// field has the same name as a parent field, its entry replaces the parent's but keeps
			// the parent's position.
			if(parentClass != null)
				addFields(parentClass);
			ConfigField configField = null;
			FieldType fieldType = null;
			BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
			Field[] fields = beanClass.getDeclaredFields();
			if(fields != null) {
				for(Field field: fields) {
					fieldType = field.getAnnotation(FieldType.class);
					if(fieldType != null) {
						String fieldName = field.getName();
						PropertyDescriptor prop = getPropertyDescriptor(beanInfo, fieldName);
						// An annotated field with no matching bean property is skipped silently,
						// so it never appears in getConfigFields.
						if(prop != null) {
							propertyMap.put(fieldName, prop);
							configField = new ConfigField(groupAlias, fieldType);
							configField.setPropertyName(fieldName);
							cfgFieldMap.put(fieldName, configField);
						}
					}
				}
			}
		}
	}
	private static PropertyDescriptor getPropertyDescriptor(BeanInfo beanInfo, String fieldName) {
		PropertyDescriptor prop = null;
		PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
		int sz = props == null ? 0 : props.length;
		for(int idx = 0; idx < sz; idx++) {
			// The match ignores case, so field "url" matches the property "URL" that Introspector
			// derives from getURL. The first matching descriptor is used.
			if(fieldName.equalsIgnoreCase(props[idx].getName())) {
				prop = props[idx];
				break;
			}
		}
		return prop;
	}
	public Collection<String> getPropertyNames() {
		return propertyMap.keySet();
	}
	public Collection<ConfigField> getConfigFields() {
		return cfgFieldMap.values();
	}
	public Object getValue(FieldType fieldType, String propertyName, Object beanObj) throws ConnectionFactoryException {
		Object val = null;
		Object[] args = new Object[0];
		try {
			PropertyDescriptor prop = propertyMap.get(propertyName);
			if(prop != null) {
				Method meth = prop.getReadMethod();
				// A write-only property has no read method, so its value comes back as null
				// without an error.
				if(meth != null) {
					val = meth.invoke(beanObj, args);
				}
			}
		}catch(Exception e) {
			ConnectionFactoryLogger.getInstance().raiseInvalidValueExceptionAndLog("0300.0026", new Object[]{fieldType.key(), beanObj.getClass().getName(), e.getMessage()}, e, fieldType.key(), null);
		}
		return val;
	}
	
	public Map<String, Object> getProperties(Object beanObj) throws ConnectionFactoryException {
		Collection<String> propNames = getPropertyNames();
		Object val = null;
		String name = null;
		ConfigField configField = null;
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		for(Iterator<String> itNames = propNames.iterator(); itNames.hasNext();) {
			name = itNames.next();
			// This is never null, because every key in propertyMap was also put into cfgFieldMap.
			configField = cfgFieldMap.get(name);
			val = getValue(configField.getField(), name, beanObj);
			properties.put(name, val);
		}
		return properties;
	}
	
	public void setValue(FieldType fieldType, String propertyName, Object beanObj, Serializable newValue) throws ConnectionFactoryException { 
		try {
			// This overload also catches runtime exceptions, such as an IllegalArgumentException
			// from a value of the wrong type, and reports them with the field key and rejected
			// value.
			setValue(propertyName, beanObj, newValue);
		} catch(Exception e) {
			ConnectionFactoryLogger.getInstance().raiseInvalidValueExceptionAndLog("0300.0027", new Object[]{newValue, propertyName, beanObj.getClass().getName(), e.getMessage()}, e, fieldType.key(), newValue);
		}
	}
	void setValue(String propertyName, Object beanObj, Serializable newValue) 
				throws InvocationTargetException, IllegalAccessException 
	{
		PropertyDescriptor prop = propertyMap.get(propertyName);
		if(prop != null) {
			Method meth = prop.getWriteMethod();
			// A read-only property has no write method, so the new value is dropped without
			// notice. The value is passed as is, with no type conversion.
			if(meth != null) {
				meth.invoke(beanObj, newValue);
			}
		}
	}
	
}
