package com.zallador.cloudstreams.cdk.lifecycle.api.connector;

import com.zallador.cloudstreams.cdk.lifecycle.api.LifecycleHandler;

/**
 * Abstract base for connector lifecycle handlers.
 * Implementations get access to the connector information through {@link #connectorInfo}.
 */
public abstract class ConnectorLifecycleHandler implements LifecycleHandler<ConnectorInfo> {

    protected ConnectorInfo connectorInfo;

    /**
     * Stored without a null check. Subclasses read exactly the instance passed in.
     */
    public ConnectorLifecycleHandler(ConnectorInfo connectorInfo) {
        this.connectorInfo = connectorInfo;
    }
}
