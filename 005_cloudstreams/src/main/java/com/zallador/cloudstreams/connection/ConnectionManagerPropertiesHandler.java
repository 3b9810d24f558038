/*
 * Builds the connection manager field list once, in the constructor. It wraps each
 * @FieldType-annotated field of ConnectionManagerPropertiesGroup in a
 * ConnectionManagerConfigField. Each default is taken from the bean getter called on a private
 * fresh instance. Any reflection or introspection failure surfaces as ConnectionMetadataException
 * with code 0502.0101.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.metadata.GroupField;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;

public class ConnectionManagerPropertiesHandler implements ConnectionConstants {

	/**
	 * A LinkedHashSet keeps fields in the order reflection returned them.
	 */
	private Collection<ConnectionManagerConfigField> connManagerProperties = new LinkedHashSet<ConnectionManagerConfigField>();
	private ConnectionManagerPropertiesGroup cmGroup = new ConnectionManagerPropertiesGroup();
	public ConnectionManagerPropertiesHandler()
			throws ConnectionMetadataException {
		
		try {
				addFields(ConnectionManagerPropertiesGroup.class);
			} catch (Exception e) {
				throw new ConnectionMetadataException("0502.0101", e);
			}
	}
	
	/**
	 * Uses the declared fields of the bean class only, so inherited fields are not scanned.
	 */
	private void addFields(Class<?> beanClass) throws Exception {
		Field[] fields = beanClass.getDeclaredFields();
		
		BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
		for (Field field : fields) {
			FieldType fieldType = field.getAnnotation(FieldType.class);
			if (fieldType != null) {
				PropertyDescriptor pd = getPropertyDescriptor(beanInfo, field.getName());
				ConnectionManagerConfigField configField = new ConnectionManagerConfigField(field.getName(), fieldType);
				Object defaultValue = getValue(pd,field.getName());
	
				configField.setDefaultValue(defaultValue);

				this.connManagerProperties.add(configField);
			}
		}
	}
	
	/**
	 * Matches the property name ignoring case and returns the first hit, or null when no property
	 * matches.
	 */
	private static PropertyDescriptor getPropertyDescriptor(BeanInfo beanInfo, String fieldName) {
		PropertyDescriptor prop = null;

		PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
		int sz = props == null ? 0 : props.length;
		for (int idx = 0; idx < sz; idx++) {
			if (fieldName.equalsIgnoreCase(props[idx].getName())) {
				prop = props[idx];
				break;
			}
		}

		return prop;
	}
	
	
	/**
	 * Invokes the getter on cmGroup, which is never modified, so each value is the field
	 * initializer; ints come back boxed, for example Integer 10 for maximumPoolSize.
	 */
	private Object getValue(PropertyDescriptor pd,String propertyName) throws Exception {
		Method readMethod = pd.getReadMethod();
		Object propertyValue = readMethod.invoke(cmGroup);
		return propertyValue;
	}

	/**
	 * Hands out the internal collection itself rather than a copy.
	 */
	public Collection<? extends GroupField> getFields() {
		return this.connManagerProperties;
	}

	
}
