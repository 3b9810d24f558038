package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.GroupCategoryType;
import com.zallador.cloudstreams.conn.api.IConfigurableGroup;
import com.zallador.cloudstreams.conn.api.IDataElement;

import java.io.Serializable;
import java.util.Collection;

/**
 * Base class for all configuration group specifications. It provides a concrete implementation of
 * all details related to a {@link IConfigurableGroup}.
 * <p>
 * Subclasses declare their configuration fields as annotated POJO properties.
 * 
 */
public abstract class BaseConfigurableGroup extends BaseConfigurable implements IConfigurableGroup {

    /**
     * The configuration group instance to define the name for the group.
     */
    protected ConfigGroup configGroup = null;

    @Override
    public String getDisplayName() {
        ConfigGroup group = this.getGroup();
        // Without a declared group, the display name and alias fall back to "", but the
        // description falls back to null.
        return group == null ? "" : group.getDisplayName();
    }

    @Override
    public String getDescription() {
        ConfigGroup group = getGroup();
        return group == null ? null : group.getDescription();
    }

    @Override
    public String getAlias() {
        ConfigGroup group = getGroup();
        return group == null ? "" : group.getAlias();
    }

    /**
     * Returns the group declaration from the {@link ConfigGroup configuration group} enum.
     * 
     * @return the group as declared in {@link ConfigGroup}
     */
    public abstract ConfigGroup getGroup();

    @Override
    public Collection<IDataElement> getDataElements() {
        throw new UnsupportedOperationException("This has not been implemented yet.");
    }

    /**
     * Binds the configuration values of this group from the given connection configuration into
     * the properties of this instance.
     * <p>
     * This operation will throw an exception if the values are not defined for any required
     * {@link FieldType field}.
     * 
     * @param hcConnCfg
     *            the connection configuration holding the field values
     * @throws ConnectionFactoryException
     *             if a required field has no value
     */
    public final void bind(ConnectionConfiguration hcConnCfg) throws ConnectionFactoryException {
        Collection<ConfigFieldValue> configValues = hcConnCfg.getConfigFieldValues(this.getAlias());
        String propertyName = null;
        // Entries without a property name are skipped entirely, and the required check is not
        // applied to them.
        for (ConfigFieldValue configValue : configValues) {
            propertyName = configValue.getPropertyName();
            if (propertyName != null) {
                Serializable value = configValue.getValue();
                // A required field with no configured value is accepted only when the property
                // already holds a value, for example a field initializer default. Otherwise the
                // 0300.0038 error is raised, naming the field key and the configuration alias.
                if (value == null && configValue.getField().isRequired() && this.getConfigHelper().getValue(configValue.getField(), propertyName, this) == null) {
                    // cannot continue: field is required and has no value
                    ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0038", new Object[] {
                            configValue.getField().key(),
                            hcConnCfg.getAlias()
                    });
                }
                // else: good to go
                if (value != null || !configValue.getField().isRequired()) {
                    this.getConfigHelper().setValue(configValue.getField(), propertyName, this, value);
                }
            }
        }
        // let subclasses know that we bound all the fields into their properties
        onBind(hcConnCfg);

    }

    /**
     * Allows subclasses to perform custom logic required to validate configuration
     * 
     * @param hcConnCfg
     *            the client connection configuration to validate
     */
    public abstract void onBind(ConnectionConfiguration hcConnCfg) throws ConnectionFactoryInvalidValueException; 

    @Override
    public GroupCategoryType getGroupCategory() {
        return GroupCategoryType.GENERAL;
    }

    @Override
    public int compareTo(IConfigurableGroup group) {
        // TreeSets in ConfigurationManager sort groups with this ordering. Two groups with equal
        // aliases count as one element there, and only the first one added is kept.
        return this.getAlias().compareTo(group.getAlias());
    }
    
    /**
     * Masks the given field value for display.
     * @param encryptedFieldValue
     * 				the field value to mask.
     * @return '*****' if the value is not null, empty or blank,
     *          else empty string ''
     */
    protected String encryptedFieldToString(String encryptedFieldValue) {
		// For example, "secret" becomes "*****", while null, "" or "   " become "". The length of
		// the real value is never revealed.
		return StringUtil.isNullEmptyOrBlankString(encryptedFieldValue) ? "" : "*****";
    }
}
