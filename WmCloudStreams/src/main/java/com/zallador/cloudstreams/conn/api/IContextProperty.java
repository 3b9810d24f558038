package com.zallador.cloudstreams.conn.api;

import java.io.Serializable;
import java.util.Set;

/**
 * Read-only view of one configuration property: key, name, schema type, flags and current value.
 * isEncrypted marks values that must not be written in clear text. getValue may be null when
 * nothing is set, and getAllowedValues may be null when the values are unrestricted.
 */
public interface IContextProperty {

    /**
     * Get the key of this property, used as the map key in a configuration properties 
     * collection or as a config setting identifier on a screen.
     * @return key the key identifying the property.
     */
    public abstract String getKey();

    /**
     * Get the field name for the field. This is the data representation format
     * for automated writing to the feature.
     * @return name to the field.
     */
    public abstract String getName();

    /**
     * Get the description for the property.
     * @return description for help / error messages in a browser or schema.
     * 
     */
    public abstract String getDescription();

    /**
     * Get the schema_type of the property. 
     * @return restriction type
     */
    public abstract String getSchemaType();

    /**
     * Tests whether the field is going to be stored encrypted or not. This is 
     * used for password fields and any other such secret token values that should
     * not be sent to standard output or saved in clear text.
     * @return true if encrypted otherwise clear.
     */
    public abstract boolean isEncrypted();

    /**
     * Tests whether the field must be populated for the connection or not.
     * Becomes an assertion if sub connections are using this connections config
     * to get data that is not populated fully.
     * @return required true or false.
     */
    public abstract boolean isRequired();

    /**
     * Get the alias of the group name for this configurable group.
     * @return group_alias to the group name.
     */
    public abstract String getGroupAlias();

    /**
     *Get the current value of this field. Implementations of the configuration
     * fields may not infer fixed datatypes of keys but in most cases calling getString
     * would ask for the string value for the field. If the field value is not initialized
     * then null will be passed back unless there are default values set for the
     * default configuration group.
     * @return value the value being stored for the given field
     */
    public abstract Serializable getValue();

    /**
     * Gets the allowed set of values that can populate the field.
     * The values returned here each have to be allowed as defaults to the field
     * as well as being supported by any validation regexpatterns performed on the
     * value.
     * @return the allowed values or null
     * 
     */
    public abstract Set<String> getAllowedValues();

}
