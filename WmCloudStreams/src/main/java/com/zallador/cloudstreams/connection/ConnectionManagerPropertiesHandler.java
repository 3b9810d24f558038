/*
 * Builds the list of connection-manager fields by reflecting over
 * ConnectionManagerPropertiesGroup. Each field annotated with FieldType becomes a
 * ConnectionManagerConfigField. Its default value is read through the bean getter of a fresh group
 * instance. All of this happens in the constructor, so getFields is ready as soon as construction
 * succeeds.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

public class ConnectionManagerPropertiesHandler implements ConnectionConstants {

	
    private static final Collection<String> POOLABLE_FIELDS = Arrays.asList(
       CM_MIN_POOL_SIZE, CM_MAX_POOL_SIZE, 
       CM_POOL_INCREMENT_SIZE, 
       CM_BLOCK_TIMEOUT, CM_EXPIRE_TIMEOUT,
       CM_STARTUP_RETRY_COUNT,
       CM_STARTUP_BACKOFF_TIME);
    
    private static final Collection<String> SESSION_FIELDS = Arrays.asList(CM_SESSION_MGMT_TIMEOUT);
    
   
    /**
     * A LinkedHashSet keeps insertion order and drops entries that are equal.
     */
    private Collection<ConnectionManagerConfigField> connManagerProperties = new LinkedHashSet<ConnectionManagerConfigField>();
    
    
    /**
     * Default instance whose getters supply each field's initial value.
     */
    private ConnectionManagerPropertiesGroup cmGroup;
    
	public ConnectionManagerPropertiesHandler()  throws ConnectionMetadataException {

		cmGroup = new ConnectionManagerPropertiesGroup();
		try {
			addFields(ConnectionManagerPropertiesGroup.class);
		} catch (Exception e) {
            // Any reflection failure, including a null descriptor for a field with no matching
            // getter, is reported as ConnectionMetadataException 0502.0101.
            throw new ConnectionMetadataException("0502.0101", e);
		}
	}
	
	private void addFields(Class<?> beanClass) throws Exception {
		Field[] fields = beanClass.getDeclaredFields();
		BeanInfo beanInfo;
		beanInfo = Introspector.getBeanInfo(beanClass);
		for (Field field : fields) {
			FieldType fieldType = field.getAnnotation(FieldType.class);
			if (fieldType != null) {
				PropertyDescriptor pd = getPropertyDescriptor(beanInfo, field.getName());
				ConnectionManagerConfigField configField = new ConnectionManagerConfigField(field.getName(), fieldType);
				Object defaultValue = getValue(pd, field.getName());
				configField.setValue((Serializable)defaultValue);
				connManagerProperties.add(configField);
			}
		}
		
	}
	
    /**
     * Matches the bean property name against the field name ignoring case and returns the first
     * hit, or null when nothing matches.
     */
    private static PropertyDescriptor getPropertyDescriptor(BeanInfo beanInfo, String fieldName) {
        PropertyDescriptor prop = null;
        PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
        
        int sz = (props == null) ? 0 : props.length;
        for (int idx = 0; idx < sz; ++idx) {
           
            if (fieldName.equalsIgnoreCase(props[idx].getName())) {
                prop = props[idx];    
                break;
            }
        }
        return prop;
    }	
    
    private Object getValue(PropertyDescriptor pd, String propertyName) throws Exception {
        Method readMethod = pd.getReadMethod();
        Object propertyValue = readMethod.invoke(cmGroup);
        return propertyValue;
    }
    

	/**
	 * Returns the handler's own collection, so changes made by a caller are visible to this
	 * handler.
	 */
	public Collection<ConnectionManagerConfigField> getFields() {

		return connManagerProperties;
	}
	
}
