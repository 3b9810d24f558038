package com.zallador.cloudstreams.deployment.connector;

import com.zallador.cloudstreams.deployment.deployer.IDeployer;
import com.zallador.cloudstreams.deployment.model.DeleteProviderRequest;
import com.zallador.cloudstreams.deployment.model.DeleteProviderResponse;
import com.zallador.cloudstreams.deployment.model.DeployConnectorsRequest;
import com.zallador.cloudstreams.deployment.model.DeployConnectorsResponse;
import com.zallador.cloudstreams.deployment.model.InvalidRequestFault;
import com.zallador.cloudstreams.deployment.model.PackageAlreadyExistsFault;
import com.zallador.cloudstreams.deployment.model.PackageCreationFault;
import com.zallador.cloudstreams.deployment.model.ServerRuntimeFault;
import com.zallador.cloudstreams.deployment.model.UndeployConnectorsRequest;
import com.zallador.cloudstreams.deployment.model.UndeployConnectorsResponse;

/**
 * Interface defining the functionality supported by this deployer.
 * 
 */
public interface IConnectorDeployer extends IDeployer {

	/**
	 * Deploy the one or more connectors.
	 * 
	 * @param req Connector deployment request payload
	 * @return DeployConnectorsResponse
	 * @throws InvalidRequestFault
	 * @throws PackageAlreadyExistsFault
	 * @throws PackageCreationFault
	 * @throws ServerRuntimeFault
	 */
	DeployConnectorsResponse deployConnectors(DeployConnectorsRequest req) throws InvalidRequestFault,
			PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault;

	/**
	 * Undeploy the one or more connectors.
	 * 
	 * @param req Connector undeployment request payload
	 * @return UndeployConnectorsResponse
	 */
	UndeployConnectorsResponse unDeployConnectors(UndeployConnectorsRequest req);

	/**
	 * Delete a Provider.
	 * 
	 * @param req Provider deletion request payload
	 * @return DeleteProviderResponse
	 * @throws ServerRuntimeFault
	 */
	DeleteProviderResponse deleteProvider(DeleteProviderRequest req) throws ServerRuntimeFault;

}
