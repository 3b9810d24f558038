package com.zallador.cloudstreams.conn.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Simple holder for a single field value.  Contains the 
 * actual value and the 'ConfigField' metadata.
 * </p>
 */
public final class ConfigFieldValue extends ConfigField implements Serializable, IContextProperty, ConfigurableFieldValue {
  private static final long serialVersionUID = 1L;


  /**
   * Null until setValue is called.
   */
  Serializable value = null;


  /**
   * Only the alias, field type and property name are copied; description and display name are
   * looked up again, so values set on the source are not carried over.
   */
  public ConfigFieldValue(ConfigField configField) {
    super(configField.getGroupAlias(), configField.getField());
    setPropertyName(configField.getPropertyName());
  }


  /**
   * Retrieve the actual value.
   * 
   * @return Object
   */
  public Serializable getValue() {
    return value;
  }


  /**
   * Set the value.
   * 
   * @param value
   */
  public void setValue(Serializable value) {
    this.value = value;
  }


  public String getValueString() {
    // Null gives an empty string; any other value is trimmed.
    return (this.value == null ? "" : this.value.toString().trim());
  }
  
  public String getName() {
    return getDisplayName();
  }
  
  /**
   * These accessors need a non-null field type.
   */
  public boolean isEncrypted() {
    return getField().isEncrypted();
  }
  
  public boolean isRequired() {
    return getField().isRequired();
  }
  
  public String getSchemaType() {
    return getField().schemaType();
  }
  
  public Set<String> getAllowedValues() {
    // A new set on each call: duplicates collapse and the declared order is not kept.
    HashSet<String> av = new HashSet<String>();
    String[] vals = getField().allowedValues();
    if (vals != null) {
      for (String v : vals) {
        av.add(v);
      }
    }
    return av;
  }
}
