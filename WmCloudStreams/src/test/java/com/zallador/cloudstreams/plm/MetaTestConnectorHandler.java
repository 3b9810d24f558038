/*
 * Counts as a lifecycle handler whose preLoad and postLoad only append "preLoad <id>" or "postLoad
 * <id>" to the static CALLS list. Tests clear the list before registering and afterwards compare
 * it in order.
 */
package com.zallador.cloudstreams.plm;

import com.zallador.cloudstreams.cdk.lifecycle.api.connector.ConnectorInfo;
import com.zallador.cloudstreams.cdk.lifecycle.api.connector.ConnectorLifecycleHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The connector lifecycle handler that the test provider's REST connector names: records the calls it gets. */
public class MetaTestConnectorHandler extends ConnectorLifecycleHandler {
    /**
     * Static, so it outlives any one handler instance and holds calls from every test until
     * cleared.
     */
    static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public MetaTestConnectorHandler(ConnectorInfo connectorInfo) {
        super(connectorInfo);
    }

    @Override
    public void preLoad(ConnectorInfo config) {
        CALLS.add("preLoad " + config.getConnectorId());
    }

    @Override
    public void postLoad(ConnectorInfo config) {
        CALLS.add("postLoad " + config.getConnectorId());
    }
}
