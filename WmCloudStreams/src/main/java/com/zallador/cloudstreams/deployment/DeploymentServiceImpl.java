/*
 * Implements the deployment port as a thin dispatcher that hands each request unchanged to one of
 * three injected deployers and passes back its response or fault. Ping, listing and service deploy
 * and undeploy go to the service deployer. Project deploy and delete go to the project deployer.
 * Connector deploy and undeploy and provider deletion go to the connector deployer. Policy attach
 * and detach are not delegated and always raise an invalid-request fault. The setters must wire
 * the deployers before any operation runs, since the methods use the fields without checks.
 */
package com.zallador.cloudstreams.deployment;

import com.zallador.cloudstreams.deployment.connector.IConnectorDeployer;
import com.zallador.cloudstreams.deployment.deployer.IProjectDeployer;
import com.zallador.cloudstreams.deployment.deployer.IServiceDeployer;
import com.zallador.cloudstreams.deployment.model.AddPolicyRequest;
import com.zallador.cloudstreams.deployment.model.DeleteProjectRequest;
import com.zallador.cloudstreams.deployment.model.DeleteProjectResponse;
import com.zallador.cloudstreams.deployment.model.DeleteProviderRequest;
import com.zallador.cloudstreams.deployment.model.DeleteProviderResponse;
import com.zallador.cloudstreams.deployment.model.DeployConnectorsRequest;
import com.zallador.cloudstreams.deployment.model.DeployConnectorsResponse;
import com.zallador.cloudstreams.deployment.model.DeployProjectRequest;
import com.zallador.cloudstreams.deployment.model.DeployProjectResponse;
import com.zallador.cloudstreams.deployment.model.DeployServiceFault;
import com.zallador.cloudstreams.deployment.model.DeployServiceRequest;
import com.zallador.cloudstreams.deployment.model.DeployServiceResponse;
import com.zallador.cloudstreams.deployment.model.DeployServicesRequest;
import com.zallador.cloudstreams.deployment.model.DeployServicesResponse;
import com.zallador.cloudstreams.deployment.model.GetServicesRequest;
import com.zallador.cloudstreams.deployment.model.GetServicesResponse;
import com.zallador.cloudstreams.deployment.model.InvalidRequestError;
import com.zallador.cloudstreams.deployment.model.InvalidRequestFault;
import com.zallador.cloudstreams.deployment.model.PackageAlreadyExistsFault;
import com.zallador.cloudstreams.deployment.model.PackageCreationFault;
import com.zallador.cloudstreams.deployment.model.PackageDeleteFault;
import com.zallador.cloudstreams.deployment.model.PackageStopFault;
import com.zallador.cloudstreams.deployment.model.PingRequest;
import com.zallador.cloudstreams.deployment.model.PingResponse;
import com.zallador.cloudstreams.deployment.model.PolicyAttachmentFault;
import com.zallador.cloudstreams.deployment.model.PolicyDetachmentFault;
import com.zallador.cloudstreams.deployment.model.PolicyResponseStatus;
import com.zallador.cloudstreams.deployment.model.RemovePolicyRequest;
import com.zallador.cloudstreams.deployment.model.ServerRuntimeFault;
import com.zallador.cloudstreams.deployment.model.UndeployConnectorsRequest;
import com.zallador.cloudstreams.deployment.model.UndeployConnectorsResponse;
import com.zallador.cloudstreams.deployment.model.UndeployServiceFault;
import com.zallador.cloudstreams.deployment.model.UndeployServiceRequest;
import com.zallador.cloudstreams.deployment.model.UndeployServiceResponse;
import com.zallador.cloudstreams.deployment.model.UndeployServicesRequest;
import com.zallador.cloudstreams.deployment.model.UndeployServicesResponse;

public class DeploymentServiceImpl implements IDeploymentService {

	/**
	 * Receives ping, service listing, and single and batch service deploy and undeploy calls.
	 */
	IServiceDeployer serviceDeployer;
	/**
	 * Receives project deploy and delete calls.
	 */
	IProjectDeployer projectDeployer;
	/**
	 * Receives connector deploy and undeploy calls and provider deletion.
	 */
	IConnectorDeployer connectorDeployer;

	@Override
	public PingResponse ping(PingRequest part) {
		// Ping is not answered locally, so its result comes entirely from the service deployer.
		return serviceDeployer.ping(part);
	}

	@Override
	public GetServicesResponse getServices(GetServicesRequest part) throws InvalidRequestFault, ServerRuntimeFault {
		return serviceDeployer.getServices(part);
	}

	@Override
	public DeployServiceResponse deployService(DeployServiceRequest part)
			throws DeployServiceFault, InvalidRequestFault, PackageAlreadyExistsFault, PackageCreationFault,
			ServerRuntimeFault {
		// Unlike the batch deployServices, this single-service call also declares
		// DeployServiceFault.
		return serviceDeployer.deployService(part);
	}

	@Override
	public DeployServicesResponse deployServices(DeployServicesRequest part)
			throws InvalidRequestFault, PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault {
		return serviceDeployer.deployServices(part);
	}

	@Override
	public UndeployServiceResponse undeployService(UndeployServiceRequest part)
			throws InvalidRequestFault, ServerRuntimeFault, UndeployServiceFault {
		return serviceDeployer.undeployService(part);
	}

	@Override
	public UndeployServicesResponse undeployServices(UndeployServicesRequest part)
			throws InvalidRequestFault, ServerRuntimeFault {
		// Unlike the single-service form, the batch undeploy declares no UndeployServiceFault, so
		// its only checked faults are invalid-request and server-runtime.
		return serviceDeployer.undeployServices(part);
	}

	@Override
	public DeployProjectResponse deployProject(DeployProjectRequest part)
			throws InvalidRequestFault, PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault {
		return projectDeployer.deployProject(part);
	}

	@Override
	public DeleteProjectResponse deleteProject(DeleteProjectRequest part)
			throws InvalidRequestFault, PackageDeleteFault, PackageStopFault, ServerRuntimeFault {
		// The declared faults allow for failure at either the package stop step or the package
		// delete step.
		return projectDeployer.deleteProject(part);
	}

	@Override
	public PolicyResponseStatus attachPolicy(AddPolicyRequest part)
			throws InvalidRequestFault, PolicyAttachmentFault, ServerRuntimeFault {
		// Every attachment request is rejected without being read; the fault carries an
		// InvalidRequestError that ErrorBuilder stamps with a timestamp and target name.
		throw new InvalidRequestFault("Unsupported operation!", ErrorBuilder.get().newError(InvalidRequestError.class, ""));
	}

	@Override
	public PolicyResponseStatus detachPolicy(RemovePolicyRequest part)
			throws InvalidRequestFault, PolicyDetachmentFault, ServerRuntimeFault {
		// Detachment is rejected the same way as attachment, whatever the request holds.
		throw new InvalidRequestFault("Unsupported operation!", ErrorBuilder.get().newError(InvalidRequestError.class, ""));
	}

	@Override
	public DeployConnectorsResponse deployConnectors(DeployConnectorsRequest part)
			throws InvalidRequestFault, PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault {
		return connectorDeployer.deployConnectors(part);
	}

	@Override
	public UndeployConnectorsResponse undeployConnectors(UndeployConnectorsRequest part)
			throws InvalidRequestFault, ServerRuntimeFault {
		// The port's undeployConnectors maps to the deployer's differently capitalised
		// unDeployConnectors.
		return connectorDeployer.unDeployConnectors(part);
	}

	@Override
	public DeleteProviderResponse deleteProvider(DeleteProviderRequest part)
			throws InvalidRequestFault, PackageDeleteFault, PackageStopFault, ServerRuntimeFault {
		// Provider deletion is routed to the connector deployer, though it declares the same stop
		// and delete faults as deleteProject.
		return connectorDeployer.deleteProvider(part);
	}

	/**
	 * Setter injection point; each operation fails if the setter for its deployer was never
	 * called.
	 */
	public void setServiceDeployer(IServiceDeployer serviceDeployer) {
		this.serviceDeployer = serviceDeployer;
	}

	public void setProjectDeployer(IProjectDeployer projectDeployer) {
		this.projectDeployer = projectDeployer;
	}
	
	public void setConnectorDeployer(IConnectorDeployer connectorDeployer) {
		this.connectorDeployer = connectorDeployer;
	}
}
