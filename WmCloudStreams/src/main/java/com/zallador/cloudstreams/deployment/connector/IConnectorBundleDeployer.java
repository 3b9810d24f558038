package com.zallador.cloudstreams.deployment.connector;

import java.io.IOException;
import java.util.List;

/*
 * Interface that handles the deployment/undeployment of
 *  connector bundles.
 */
public interface IConnectorBundleDeployer {


    /*
     * API to deploy bundle to a provider package.
     * 
     */

    public boolean deployConnector(final byte[] connectorZip,
                                        final String connectorId,
                                        final String packageName) throws IOException;

    /*
     * API to undeploy bundle from a provider package.
     * 
     */
    public boolean undeployConnector(final String connectorId,
                                          final String packagename) throws Exception;


    /**
     * Retrieves all the connector bundle names from a provider package in the server.
     */
    public List<String> getConnectors(String packageName) throws Exception;
}
