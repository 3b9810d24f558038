/*
 * Binds the deployment port operations to a bean lookup name.
 */
package com.zallador.cloudstreams.deployment;

import com.zallador.cloudstreams.deployment.model.DeploymentPortType;

public interface IDeploymentService extends DeploymentPortType{
	String BEAN_NAME = "deploymentService";
}
