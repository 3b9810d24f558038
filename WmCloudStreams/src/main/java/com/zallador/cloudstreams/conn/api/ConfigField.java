package com.zallador.cloudstreams.conn.api;

import java.io.Serializable;

/**
 * <p>
 * A config field contains both a 'FieldType' and some metadata for that field.
 * It serves as the basic unit, that represents a particular property for a
 * configurable item. Think of this class as a place holder for a field.
 * The value for the field is associated with the 'ConfigFieldValue' class.  
 * </p>
 */
public class ConfigField implements Serializable {
  private static final long serialVersionUID = 1L;

  /* default key */
  public static final String KEY_UNKNOWN = "missingKey";

  /* special key to indicate the displayName, used in the message resource bundle. */
  protected static final String KEY_DISPLAY_NAME = "displayName";


  // ----- Fields -------------------------
  private FieldType field = null;
  private String groupAlias = null;

  private String description = null;
  private String displayName = null;
  protected String propertyName = null;


  /**
   * Constructor
   * 
   * @param groupAlias Alias used by the owner of this field.
   * @param fieldType Field type for this field.
   */
  public ConfigField(String groupAlias, FieldType fieldType) {
    // The field type must be set before the lookups below, because getKey() reads it and would
    // otherwise give the default key.
    this.field = fieldType;
    this.groupAlias = groupAlias;
    // Use key to lookup remaining metadata
    this.description = ConnectionFactoryLogger.getInstance().getResourceMessage(ConnectionFactoryLogger.FACILITY_CODE + "." + getKey(), null);
    this.displayName = ConnectionFactoryLogger.getInstance().getResourceMessage(ConnectionFactoryLogger.FACILITY_CODE + "." + getKey() + "." + KEY_DISPLAY_NAME, null);
  }


  /**
   * @return the field
   */
  public FieldType getField() {
    return this.field;
  }


  /**
   * @return the groupAlias
   */
  public String getGroupAlias() {
    return this.groupAlias;
  }


  /**
   * Return the annotated 'key' for the underlying field type associated with this metadata.
   * 
   * @return String Note:  If the underlying 'FieldType' is not set, then a default key will
   * be returned.  This default indicates that some key should have been set but was not, and
   * ideally should never appear in a shipping product, just in development.
   */
  public String getKey() {
    String key = null; 
    if (this.field != null) {
      key = this.field.key();
    }
    // A missing field type, or a null key, yields KEY_UNKNOWN, so bundle lookups never build a key
    // containing "null".
    return (key == null ? KEY_UNKNOWN : key);
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public String getPropertyName() {
    return propertyName;
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }


  public void setDescription(String description) {
    this.description = description;
  }


  /**
   * @return the displayName
   */
  public String getDisplayName() {
    return displayName;
  }


  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }


}
