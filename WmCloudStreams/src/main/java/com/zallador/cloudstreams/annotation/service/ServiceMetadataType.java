package com.zallador.cloudstreams.annotation.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to document the name, description and arguments of a service method.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServiceMetadataType {

	public String name();

	/**
	 * Has no default, so every annotated method must list its arguments, even as an empty array.
	 */
	public Argument[] arguments();

	public String description() default "";

	public @interface Argument {
		public String name();

		public String description() default "";

		/**
		 * The type is a class name string, and String is assumed when none is given.
		 */
		public String type() default "java.lang.String";

		public boolean required() default false;
	}

}
