/*
 * Builds property metadata for a Configuration subclass and reads or writes those properties on
 * instances through JavaBeans accessors. The constructor walks the superclass chain, ancestors
 * first, and pairs each field annotated with ConfigPropertyType with the bean PropertyDescriptor
 * whose name matches it case-insensitively. Properties are kept under their annotation name and
 * descriptors under their field name, so every read or write goes from property key to declared
 * field name to descriptor. getValue rejects internal properties; setValue rejects
 * non-configurable ones, converts String input, checks allowed values and then calls the setter.
 */
package com.zallador.cloudstreams.metadata.handler.config;

import com.zallador.cloudstreams.metadata.converter.ClassHelper;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Internal helper class 
 *
 */
class ConfigurationHelper {
	
	
	/**
	 * Only stored and returned by getName; introspection does not use it.
	 */
	private String name = null;
	/**
	 * Keyed by the annotation's name(), in insertion order, so getProperties lists ancestor
	 * properties before subclass ones.
	 */
	private Map<String, BaseConfigProperty> configProperties = null;
	/**
	 * Keyed by the Java field name, not the annotation name, and may hold null when no bean
	 * property matches the field.
	 */
	private Map<String, PropertyDescriptor> configPropertiesDescriptor = null;	

	public ConfigurationHelper(String name, Class<? extends Configuration> clazz) throws ConfigurationException {
		this.name = name;
		configProperties = new LinkedHashMap<String, BaseConfigProperty>();
		configPropertiesDescriptor = new LinkedHashMap<String, PropertyDescriptor>();
		try {
			addProperties(clazz);
		} catch (Exception e) {
			throw new ConfigurationException("Error during property introspection.", e);
		} 
	}
	public String getName() {
		return name;
	}

	
	private void addProperties(Class<?> clazz) throws Exception {
		if(clazz == null)
			return;
		
		// check for parent - this could be a second iteration
		Class<?> parentClass = clazz.getSuperclass();
		// Recursion stops at the first ancestor that is not a Configuration, so fields of
		// unrelated base classes are never scanned.
		if(parentClass != null && Configuration.class.isAssignableFrom(parentClass))
			addProperties(parentClass);			
		
		BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
		
		// collect the annotated fields together with
		// their bean property descriptors
		Field[] fields = clazz.getDeclaredFields();
		if (fields != null) {
			for (Field field : fields) {
				ConfigPropertyType propertyType = field
						.getAnnotation(ConfigPropertyType.class);
				if (propertyType != null) {
					String fieldName = field.getName();
					// look up the property descriptor matching the field
					PropertyDescriptor propertyDescriptor = getPropertyDescriptor(beanInfo, fieldName);
					// A null descriptor is stored as-is; getValue then returns null and setValue
					// does nothing for this property, without an error.
					configPropertiesDescriptor.put(fieldName,
							propertyDescriptor);
					// initialize the map for the currently scanned property
					BaseConfigProperty property = new BaseConfigProperty(propertyType,fieldName);
					// A repeated annotation name replaces the earlier entry; because ancestors are
					// scanned first, the subclass field wins while keeping the ancestor's position
					// in iteration order.
					configProperties.put(propertyType.name(), property);	
				}
			}
		}		
	}
	
	public Collection<BaseConfigProperty> getProperties(){
		return configProperties.values();
	}
	
	public boolean containsProperty(String propertyName){
		return configProperties.containsKey(propertyName);
	}
		
	/**
	 * Returns null when the property has no descriptor or no getter; any failure inside the getter
	 * is wrapped with the property key.
	 */
	Object getValue(String propertyName, Object instance) throws ConfigurationException {
		
		// check permissions
		BaseConfigProperty property = validateRead(propertyName);
		Object val = null;
		Object[] args = new Object[0];
		PropertyDescriptor prop = configPropertiesDescriptor.get(property.getDeclaredFieldName());		
		if (prop != null) {
			Method method = prop.getReadMethod();
			if (method != null) {
				try {
					// invoke the getter method
					val = method.invoke(instance, args);
				} catch (Exception e) {
					throw new ConfigurationException(
							"Unable to get value for property ["
									+ property.getKey() + "]", e);
				}
			}
		}
		return val;
	}
	
	/**
	 * Precondition: propertyName must already be registered, which containsProperty can check.
	 */
	private BaseConfigProperty validateRead(String propertyName) throws ConfigurationException {
		BaseConfigProperty property = configProperties.get(propertyName);
		if(property.getPropertyMetadata().isInternal())
			throw new ConfigurationException("Read not allowed for property ["+ propertyName +"]");
		return property;
	}	
	
	
	/**
	 * Steps run in this order so the allowed-values check sees the converted value, not the raw
	 * input.
	 */
	void setValue(String propertyName, Object instance, Serializable newValue)
			throws ConfigurationException {
		
		// 1. check permissions
		BaseConfigProperty property = validateWrite(propertyName);

		// 2. do casting if possible
		Object value = convertType(property, newValue);

		// 3. check if has allowed values
		checkAllowedValues(property, value);

		// 4. finalize the setting
		PropertyDescriptor descriptor = configPropertiesDescriptor.get(property.getDeclaredFieldName());

		if (descriptor != null) {
			Method method = descriptor.getWriteMethod();
			if (method != null) {
				try {
					// invoke the setter method
					method.invoke(instance, value);
				} catch (Exception e) {
					throw new ConfigurationException(
							"Unable to set value for property ["
									+ property.getKey() + "]", e);
				}
			}
		}

	}

	private void checkAllowedValues(BaseConfigProperty property, Object value)
			throws ConfigurationException {
		if (!property.isAllowedValue(value))
			throw new ConfigurationException("Value [" + value
					+ "] not allowed for property [" + property.getKey() + "]");
	}

	private Object convertType(BaseConfigProperty property,
			Serializable newValue) throws ConfigurationException {
		Object value = newValue;

		PropertyDescriptor descriptor = configPropertiesDescriptor.get(property.getDeclaredFieldName());
		if (descriptor == null)
			return value;
		Class<?> targetClassType = descriptor.getPropertyType();
		Class<?> valueClassType = newValue.getClass();

		// A primitive class is never assignable from a boxed value's class, so primitive targets
		// go through ClassHelper.wrap before the check.
		if (targetClassType.isPrimitive())
			targetClassType = ClassHelper.wrap(targetClassType);
		
		// Example: a Boolean property given "true" is not assignable from String, so the
		// Boolean(String) constructor builds the value; non-String mismatches pass through
		// unchanged and reach the setter as given.
		if (!targetClassType.isAssignableFrom(valueClassType)) {
			if (newValue instanceof String) {
				try {
					// do type conversion
					Constructor<?> constructor = targetClassType
							.getConstructor(String.class);
					value = constructor.newInstance(newValue);
				} catch (Exception e) {
					throw new ConfigurationException(
							"Unable to initialize property ["
									+ property.getKey() + "]", e);
				}
			}
		}
		return value;
	}

	private BaseConfigProperty validateWrite(String propertyName) throws ConfigurationException {
		BaseConfigProperty property = configProperties.get(propertyName);
		if(!property.getPropertyMetadata().isConfigurable())
			throw new ConfigurationException("Overwrite not allowed for property "+ property.getKey());
		return property;
	}	
	
	/*
	 * Finds the Property Descriptior with given name
	 */
	private static PropertyDescriptor getPropertyDescriptor(BeanInfo beanInfo, String fieldName) {
		PropertyDescriptor prop = null;
		
		// Bean introspector can return the fields in different case.
		// Compare field names in case insensitive manner
		PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
		// Linear scan returning the first case-insensitive match, or null when none matches or no
		// descriptors exist.
		int sz = (props == null ? 0 : props.length);
		for(int index=0; index<sz; index++) {
			if(fieldName.equalsIgnoreCase(props[index].getName())) {
				prop = props[index];
				break;
			}
		}
		return prop;
	}	
}
