/*
 * Marks getter methods with display metadata that stays available at run time through reflection.
 * Only the name is required. The caption defaults to an empty string, and show and edit default to
 * false.
 */
package com.zallador.cloudstreams.conn.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
 FieldTypeMetadata
 Reflection class that holds metadata about a field
 **/

    
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FieldTypeMetadata {
    public abstract String name();
    public abstract String caption() default "";
    public abstract boolean show() default false;
    public abstract boolean edit() default false;
    
}
