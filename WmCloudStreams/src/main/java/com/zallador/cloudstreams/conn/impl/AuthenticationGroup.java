package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.ConnectorType;
import com.zallador.cloudstreams.conn.api.GroupCategoryType;

/**
 * Base class for all authentication model implementations.
 */
public abstract class AuthenticationGroup extends BaseConfigurableGroup {

    @Override
    public GroupCategoryType getGroupCategory() {
        // Overrides the GENERAL category inherited from BaseConfigurableGroup. Category filters in
        // ConfigurationManager therefore treat every authentication group as AUTH.
        return GroupCategoryType.AUTH;
    }


    /**
     * Returns the array of supported {@link ConnectorType} implementations that this support.
     * 
     * @return the array of supported {@link ConnectorType} implementations.
     */
    protected abstract ConnectorType[] getSupportedConnectors();

    /**
     * Returns TRUE if the given connector type is one of the supported connectors of this
     * authentication group.
     * 
     * @param connTypeFilter
     *            the connector type to filter
     * @return TRUE if the connector type is supported
     */
    public boolean isSupported(ConnectorType connTypeFilter) {
        // The supported array must be non-null and hold no null entries, because equals is called
        // on each entry. A null filter never matches, so it yields false.
        for (ConnectorType connType : getSupportedConnectors()) {
            if (connType.equals(connTypeFilter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the {@link ConnectionType} this implementation supports.
     * 
     * @return the {@link ConnectionType} this implementation supports
     */
    public abstract ConnectionType getConnectionType();

}
