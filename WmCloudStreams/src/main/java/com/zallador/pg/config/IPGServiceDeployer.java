/*
 * Contract for deploying PGService objects and running their handlers: deployment handlers take
 * deploy and reload flags, and creation handlers take the definition element. It also exposes the
 * services map, and BEAN_NAME names the implementing bean.
 */
package com.zallador.pg.config;

import com.zallador.pg.exceptions.DeploymentException;

import java.util.Map;

import org.apache.axiom.om.OMElement;

public interface IPGServiceDeployer {
	public final static String BEAN_NAME = "pgservicedeployer";
	
	public boolean executeDeploymentHandlers(PGService service, boolean deploy, boolean isReload) throws DeploymentException;
	
	public boolean executeCreationHandlers(OMElement serviceDefElm, PGService service) throws DeploymentException;
	
	public void deployService(PGService service) throws DeploymentException;
	
	public void deployService(PGService service, boolean isReload) throws DeploymentException;
	
	public Map<String, PGService> getServices();
}
