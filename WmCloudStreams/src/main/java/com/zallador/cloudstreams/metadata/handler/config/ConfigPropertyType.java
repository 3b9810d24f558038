package com.zallador.cloudstreams.metadata.handler.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime and placed on fields, because ConfigurationHelper scans declared fields by
 * reflection. The field also needs a bean getter and setter whose name matches, ignoring case.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigPropertyType {
	
	/**
	 * unique key name for the
	 * specified property.
	 * It is mandatory to specify a key
	 * @return
	 */
	public String name();

	public String displayName() default "";
	
	public boolean isRequired() default false;
	
	/**
	 * indicates whether a property is allowed
	 * for modification
	 * @return
	 */
	public boolean isConfigurable() default true;

	/**
	 * indicates whether this property is for
	 * internal use only. reading its value
	 * through the configuration is rejected.
	 * @return
	 */
	public boolean isInternal() default false;

	/**
	 * is this a list? .. ie is valid for
	 * a predefined set of values?
	 * @return
	 */
	public String[] allowedValues() default {};

	public Class<?> valueClassType() default String.class;
	
}
