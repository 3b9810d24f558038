/*
 * Hooks called when a PGService is deployed or undeployed; undeploy throws no DeploymentException.
 */
package com.zallador.pg.config;

import com.zallador.pg.exceptions.DeploymentException;

public interface IDeploymentHandler {
	public void handleDeploy(PGService serviceDef) throws DeploymentException;
	
	public void handleUndeploy(PGService serviceDef, boolean isReload);
}
