package com.zallador.cloudstreams.conn.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * All Field Types must contain this annotation that declares
 * its type.
 * In essence, this is the tag that is applied directly
 * to a field that defines various metadata 
 * for the field.  
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldType {
  /**
   * Key for the field, which is a name pointing to additional metadata,
   * for example, in a resource bundle.
   */
  @FieldTypeMetadata(name="name")
  String key();
  
  /**
   * User friendly name for any UI
   */
  @FieldTypeMetadata(name="displayName",  caption="Name", show=true, edit = true)
  String displayName() default "";

  /**
   * Is this a Development Property?
   */
  @FieldTypeMetadata(name="isDevProperty", caption="Development Property",  show=true, edit = true)
  boolean isDevProperty() default false;

  /**
   * Is this field required?
   */
  @FieldTypeMetadata(name="isRequired", caption="Required",  show=true, edit = true)
  boolean isRequired() default false;
  
  /**
   * Is this field hidden?
   */
  @FieldTypeMetadata(name="isHidden", caption="Hidden")
  boolean isHidden() default false;

  /**
   * Flag indicating that this field will be retrieved as a password.
   */
  @FieldTypeMetadata(name="isEncrypted", caption="Encrypted", show=true)
  boolean isEncrypted() default false;
  
  /**
   * Flag indicating that this field will be formattable. Client will display Format Data field if the value is set to true.
   */
  @FieldTypeMetadata(name="isFormattable", caption="FormattingSupported", show=true)
  boolean isFormattable() default false;

  /** Schema Type of this field.*/
  @FieldTypeMetadata(name="schemaType", caption="Schema Type", show=true)
  String schemaType() default "string";

  /**
   * This is set if this parameter is going to be an array type of parameter.
   */
  @FieldTypeMetadata(name="isArray", caption="Array", show = true)
  boolean isArray() default false;

  /**
   * Type of this field's model. 
   */
  @FieldTypeMetadata(name="modelType", caption="Model Type")
  FieldModelType modelType() default FieldModelType.Advanced;

  /**
   * Data type of this field.
   */
  Class<?> fieldClassType() default String.class;

  /**
   * Allowedvalues for the field. Default will be empty array.
   */
  @FieldTypeMetadata(name="allowedValues", caption="Allowed Values", show = true)
  String[] allowedValues() default {};

  /**
   * Dynamic values for the field (Dynamic Enum).
   */
  @FieldTypeMetadata(name="dynamicValues", caption="Dynamic Values", show = true)
  String dynamicValues() default "";

  /**
   * Context Property Field. Used for Getoperation,getcomposite and eventing restrictions
   */
  @FieldTypeMetadata(name="isContextProperty", caption="Context Property")
  boolean isContextProperty() default false;
  
  /**
   * Override the property.
   */
  @FieldTypeMetadata(name="isOverride", caption="Overridable")
  boolean isOverride() default false;
  
  /**
   * Value to specify value from a different service when appending
   */
  @FieldTypeMetadata(name="lookupService", caption="Lookup Service")
  String lookupService() default "";
  
  /**
   * Determines if the configuration property should be a runtime variable.
   */
  @FieldTypeMetadata(name="isRuntime", caption="Runtime Variable")
  boolean isRuntime() default false;
  
  /**
   * Determines if the configuration property should allow multiple selections.
   */
  @FieldTypeMetadata(name="isMultiSelect", caption="Multi Select")
  boolean isMultiSelect() default false;
  
}
