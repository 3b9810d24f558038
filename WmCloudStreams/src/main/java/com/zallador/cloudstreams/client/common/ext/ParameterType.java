package com.zallador.cloudstreams.client.common.ext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a parameter provider as a parameter that services can read at run time, under
 * the given name. ParameterIntrospector finds the annotated fields by reflection.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParameterType {
	String name();
}
