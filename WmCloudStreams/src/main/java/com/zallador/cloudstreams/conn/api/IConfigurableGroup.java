package com.zallador.cloudstreams.conn.api;

import java.util.Collection;

/**
 * Configurable groups are a logical collection of field attributes for a discovered configuration settings.
 * Configurations are supplied to the IConfigurationManager of a connection's implementation and groups are automatically
 * accessible by an ISPACKAGECONFIG.XML and other resource like  connections.properties file. 
 * Checks for allowed values are also exposed in this interface or the env variables that are required for this group.
 */
public interface IConfigurableGroup extends Comparable<IConfigurableGroup> {

    /**
     * Get the alias or human-friendly name for the group.Groups can present
     * different logical groupings of connection configuration properties.
     * Additional groupings can be added and can then be tested to see whether to use them or not.
     * @return group alias.
     */
    public String getAlias();

    /**
     * Get this group's display name, not necessarily unique.
     * Display names are intended to be nice 'friendly' titles for screens where attributes are being
     * displayed.
     * @return group name.
     */
    public String getDisplayName();

    /**
     * Get this group's description.
     * Field descriptions are used later in prompts and displays and integrators should
     * make sure that fields are correctly described as this documentation is also used in
     * the consumption of methods that may be exposed.
     * @return group description.
     */
    public String getDescription();

    /**
     * Test whether this group should always be included as part of a configuration
     * or not.
     * Groups can be selected or removed from the various UI screens and can also
     * be regarded as mandatory or optional for use as Spring configuration for
     * example. Usually there will be a group that is automatically included for
     * configuring some other hosting platform such as location independent service
     * (LIS). Component and connection properties are often distinct by such functionality
     * and so do not need need to be displayed in either a Spring schema or an screen
     * displays in the same way.
     * @return true if mandatory group, false if optional.
     */
    public boolean isAlwaysIncluded();

    /**
     * Sets the user-defined custom config fields for this group.
     * @param customFields the custom fields.
     */
    public void setCustomFields(Collection<CustomField> customFields) throws ConnectionFactoryException;

    /**
     * Gets a collection of user-defined custom config fields.
     * The user can specify additional field definitions in the connector's UI/destinations
     * page. Additional fields can be prepopulated in some cases but sometimes they will 
     * be populated from some other source either as a discovery process or as the result
     * of a field having a flag set as these are collected inbound from users.
     *
     * @return user-specified custom fields (null if none are present).
     */
    public Collection<CustomField> getCustomFields();

    /**
     * Get a collection of discovered configuration fields.
     * Missing fields prevent operation--any necessary but missing fields will be populated at 
     * some point by discovery process, some will come from a system config file and others will
     * come from a console interaction manager to populate from system input. The provider must
     * reference the read-and-store-in-memory-all-property-fields methods that create properties
     * as attributes so that when they are used, fields can be selected based on alias, key 
     * and default values dynamically. The goal here is to load test fields separately from 
     * production fields, which are healthy and not healthy in the same groups in the formatting 
     * file. Putting these into enums provide default values for properties and they have to be 
     * the same in this collection. This is to make sure that system configuration aliasing
     * doesn't step on any of the fields returned in this collection, only on the fields 
     * available for checking in this configurable group.
     * 
     * @return user specified fields
     */
    public Collection<ConfigField> getConfigFields() throws ConnectionFactoryException;

    /**
     * Get a collection of entered and config group specific values .
     * Field values are used by the configuration manager for actual populating
     * an individual configuration and thus for testing against. Once the value
     * and features are separated out, properties are still configured in one place.
     * Certain configuration properties like base URL are often exposed as handles,
     * globals, friendly name aliases but these can be handled by the put procedure from
     * the configuration manager if the alias is detected by the system Configuration
     * implementation.
     * @return populated values for this configuration group and connection properties.
     */
    public Collection<ConfigFieldValue> getConfigFieldValues() throws ConnectionFactoryException;

    /**
     * Get a collection of discrete class attributes supplied by data elements.
     * Data elements are present in certain tool kit groups such as services (used by
     * cloud streams connector not necessarily by SOAP connectors / web service discovery
     *
     * @return unique or null data elements as completed by discovery.
     */
    public Collection<IDataElement> getDataElements();

    /**
     * Get the group's category
     * @return category.
     */
    public GroupCategoryType getGroupCategory();

}
