package com.zallador.cloudstreams.conn.api;

import java.io.Serializable;

/**
 * <p>
 * Metadata/data about a field/property, regardless 
 * of the Bean implementation or container.
 * </p>
 */
public interface ConfigurableFieldValue {

  public String getKey();
  
  public FieldType getField();
  
  public String getPropertyName();
 
  public String getDisplayName();  
  
  public Serializable getValue();
  
  public void setValue(Serializable value);
  
  /**
   * Unlike getValue, this gives text rather than the raw object.
   */
  public String getValueString();
  
  public String getGroupAlias();
}
