/*
 * Introspects a class and each of its superclasses below Object and finds the fields that carry a
 * ParameterType annotation. Each such field is paired with the JavaBean property whose name
 * matches the field name, ignoring case, and is stored under the annotation's name(). Discovery
 * runs once, in the constructor, and fills the shared parameterMap. The public methods then read
 * that map to list names and annotations, to report a field's declared generic type, or to call
 * the property's getter on an instance.
 */
package com.zallador.cloudstreams.client.common.ext;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterIntrospector {

	/*************************************************************************************
	 * Member Variables
	 *************************************************************************************/
	private Map<String, ParameterInfo> parameterMap = new LinkedHashMap<String, ParameterInfo>();

	public ParameterIntrospector(Class<?> clazz) {

		// Any exception during discovery ends it silently, and the entries already found stay in
		// the map.
		try {
			if( null != clazz ) {
				do {

					discoverParameters(clazz);
					// Moves one level up the hierarchy; the loop stops once Object is reached, so
					// Object itself is never scanned.
					clazz = clazz.getSuperclass();

				} while(!clazz.equals(Object.class));
			}
		} catch(Exception ignore) {
		}
	}

	/**
	 * Returns the live key set of the map, in discovery order.
	 */
	public Collection<String> parameterNames() {
		return parameterMap.keySet();
	}

	/**
	 * Builds a new list of annotations in the same order as parameterNames().
	 */
	public Collection<ParameterType> parameterTypes() {
		Collection<ParameterType> list = new ArrayList<ParameterType>();
		Iterator<ParameterInfo> iterator = parameterMap.values().iterator();
		while(iterator.hasNext()) {
			ParameterInfo parameterInfo = iterator.next();
			list.add(parameterInfo.getType());
		}
		return list;
	}
	/**
	 * This method retrieves the declared data type of the specified parameter.
	 * @param parameterName The parameter name
	 * @return The data type, or null if the parameter does not exist
	 */
	public String getParameterDataType(String parameterName) {
		String result = null;
		if( null != parameterName ) {
			ParameterInfo info = parameterMap.get(parameterName);
			if( null != info ) {
				result = info.getDataType();
			}
		}
		return result;
	}

	/**
	 * Returns null in several cases: an unknown name, no descriptor, no getter, an exception from
	 * the call, or a value that is neither Parameterizable nor Serializable. Parameterizable is
	 * tested first, so a value that is both is unwrapped through getParameterValue().
	 */
	public Serializable getValue(String parameterName, Object runtimeObject) {

		Serializable returnValue = null;

		ParameterInfo parameterInfo = parameterMap.get(parameterName);
		if( null == parameterInfo ) {
			return returnValue;
		}

		PropertyDescriptor pd = parameterInfo.getDescriptor();

		if( null != pd ) {
			Method meth = pd.getReadMethod();

			if( null != meth ) {

				Object value = null;

				try {

					Object [] args = new Object [0];
					value = meth.invoke(runtimeObject, args);

					if( value instanceof Parameterizable ) {
						Parameterizable parameterizable = (Parameterizable) value;
						returnValue = parameterizable.getParameterValue();
					} else if( value instanceof Serializable ) {
						returnValue = (Serializable) value;
					}

				} catch(Exception ignore) {
				}
			}
		}
		return returnValue;
	}
	/*************************************************************************************
	 * Private Helper Methods
	 *************************************************************************************/

	private void discoverParameters(Class<?> clazz) throws Exception {

		ParameterType parameterType = null;
		// The bean info includes inherited properties, so a field's getter may be declared on any
		// class in the hierarchy.
		BeanInfo beanInfo = Introspector.getBeanInfo(clazz);

		Field[] fields = clazz.getDeclaredFields();

		if(null != fields) {
			for(Field field : fields) {
				parameterType = field.getAnnotation(ParameterType.class);

				if(null != parameterType) {
					String fieldName = field.getName();

					// Gives the generic form of the type, for example
					// "java.util.List<java.lang.String>" rather than just "java.util.List".
					String dataType = field.getGenericType().getTypeName();

					PropertyDescriptor descriptor = getPropertyDescriptor(beanInfo, fieldName );

					// An annotated field with no matching bean property is skipped and never
					// becomes a parameter.
					if( null != descriptor ) {
						ParameterInfo info = new ParameterInfo(parameterType, descriptor,dataType);
						parameterMap.put(parameterType.name(), info);
					}
				}
			}
		}
	}

	/**
	 * Returns the first descriptor whose name equals fieldName ignoring case, so a field "URL"
	 * matches a property "url". Returns null when nothing matches.
	 */
	private static PropertyDescriptor getPropertyDescriptor(BeanInfo beanInfo, String fieldName ) {
		PropertyDescriptor pd = null;

		PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
		int size = null == props ? 0 : props.length;

		for(int index = 0;index < size; index++) {
			if( fieldName.equalsIgnoreCase(props[index].getName())) {
				pd = props[index];
				break;
			}
		}
		return pd;
	}

	/*************************************************************************************
	 * Helper Classes
	 *************************************************************************************/

	private static class ParameterInfo {

		/**
		 * The annotation instance, the bean property used for reads, and the field's generic type
		 * name.
		 */
		ParameterType type;
		PropertyDescriptor descriptor;
		String dataType;
		public ParameterInfo(ParameterType type, PropertyDescriptor descriptor,String dataType) {
			this.type = type;
			this.descriptor = descriptor;
			this.dataType = dataType;
		}

		ParameterType getType() { return this.type; }
		String getDataType() { return dataType; }
		PropertyDescriptor getDescriptor() { return this.descriptor; }

	}

}
