package com.zallador.cloudstreams.metadata;

import com.wm.data.IData;

/**
 * This interface represents generic connection field information. The connection configuration will return objects implementing this interface
 * that correspond to the same information about the configuration, but hiding the implementation details behind generic names.
 */
public interface GroupField
{
    /**
     * Get the unique key for the field
     * @return field key
     */
    public String getKey();
    
    /**
     * Get the associated configured value for this field
     * @return field value
     */
    public String getValue();
    
    /**
     * Get the associated schema type
     * @return field schema type
     */
    public String getSchemaType();
    
    /**
     * Get the associated group name for this field
     * @return group name
     */
    public String getGroupName();
    
    /**
     * Get the field type for this field
     * @return field type
     */
    public String fieldType();
    
    /**
     * Set the configured value for this field
     * @param fieldValue - the new value
     */
    public void setValue(String fieldValue);
    
    /**
     * Create an <code>IData</code> representing this field
     * @return <code>IData</code> representation for this field
     */
    public IData toIData();
    
    /**
     * Is the field value encrypted?
     * @return <code>true</code> if encrypted
     */
    public boolean isEncrypted();
    
    /**
     * Is the field set to be hidden?
     * @return <code>true</code> if hidden
     */
    public boolean isHidden();
    
    /**
     * Can the field value be overridden at design time?
     * @return <code>true</code> if override is supported
     */
    public boolean isOverride();
    
    /**
     * Get the model type of the field
     * @return field model type
     */
    public String getModelType();

    /**
     * Is the field set to be runtime?
     * @return <code>true</code> if it is runtime
     */
    public boolean isRuntime();
    
    /**
     * Is the field set to be multi-select
     * @return <code>true</code> if it allows multiple selections
     */
    public boolean isMultiSelect();
    
    /**
     * security DEV field
     * 
     * @return <code>true</code> if it is designated as development field
     */
    public boolean isDev();
    
    /**
     * Is the field formattable?
     * 
     * @return <code>true</code> if the field is formattable
     */
    public boolean isFormattable();

}
