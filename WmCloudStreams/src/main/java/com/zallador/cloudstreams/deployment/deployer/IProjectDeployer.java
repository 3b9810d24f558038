/*
 * Declares project-level deployment: a project is deployed or deleted as one unit through request
 * and response model objects, and failures surface as the declared checked faults.
 */
package com.zallador.cloudstreams.deployment.deployer;

import com.zallador.cloudstreams.deployment.model.DeleteProjectRequest;
import com.zallador.cloudstreams.deployment.model.DeleteProjectResponse;
import com.zallador.cloudstreams.deployment.model.DeployProjectRequest;
import com.zallador.cloudstreams.deployment.model.DeployProjectResponse;
import com.zallador.cloudstreams.deployment.model.InvalidRequestFault;
import com.zallador.cloudstreams.deployment.model.PackageAlreadyExistsFault;
import com.zallador.cloudstreams.deployment.model.PackageCreationFault;
import com.zallador.cloudstreams.deployment.model.PackageDeleteFault;
import com.zallador.cloudstreams.deployment.model.PackageStopFault;
import com.zallador.cloudstreams.deployment.model.ServerRuntimeFault;

public interface IProjectDeployer extends IDeployer {

	/**
	 * Can report that the target package already exists or could not be created.
	 */
	DeployProjectResponse deployProject(DeployProjectRequest request) throws InvalidRequestFault, PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault;	
	/**
	 * Deletion can fail while stopping the package or while removing it.
	 */
	DeleteProjectResponse deleteProject(DeleteProjectRequest request) throws InvalidRequestFault, PackageDeleteFault, PackageStopFault, ServerRuntimeFault ;
}
