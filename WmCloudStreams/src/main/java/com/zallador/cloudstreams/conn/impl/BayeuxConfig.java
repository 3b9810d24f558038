/*
 * Holds the numeric settings of the Bayeux configuration group: backoff increment, maximum backoff
 * and maximum message size. The inherited bind writes the configured values into the annotated
 * fields through the config helper. Fields not written by bind keep the defaults shown here. The
 * group's alias and display name come from BAYEUX_GROUP.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.api.IConfigurableGroup;

/**
 * Represent the configuration settings for a Bayeux connection.
 * 
 * 
 */
public class BayeuxConfig extends BaseConfigurableGroup implements ConnectionConstants, ConnectionFieldConstants, IConfigurableGroup {

    /**
     * The default of 1000 stays unless bind sets a value for this key.
     */
    @FieldType(key = BU_BACKOFF_INCREMENT, schemaType = "int")
    protected long backoffIncrement = 1000L;

    @FieldType(key = BU_MAX_BACKOFF, schemaType = "int")
    protected long maxBackoff = 30000L;

    /**
     * 1048576 is 1024 × 1024.
     */
    @FieldType(key = BU_MAX_MESSAGE_SIZE, schemaType = "int")
    protected long maxMessageSize = 1048576L;

    @Override
    public ConfigGroup getGroup() {
        // The group is never null here, so the base getters never fall back to empty text.
        return ConfigGroup.BAYEUX_GROUP;
    }

    public long getBackoffIncrement() {
        return backoffIncrement;
    }

    public void setBackoffIncrement(long backoffIncrement) {
        this.backoffIncrement = backoffIncrement;
    }

    public long getMaxBackoff() {
        return maxBackoff;
    }

    public void setMaxBackoff(long maxBackoff) {
        this.maxBackoff = maxBackoff;
    }

    // no additional validation needed for this group
    @Override
    public void onBind(ConnectionConfiguration hcConnCfg) throws ConnectionFactoryInvalidValueException {

    }

    @Override
    public boolean isAlwaysIncluded() {
        // False keeps this alias out of the set that ConfigurationManager.addRequiredGroups
        // collects.
        return false;
    }

    public long getMaxMessageSize() {
        return maxMessageSize;
    }

    public void setMaxMessageSize(long maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

}
