/*
 * Defines service-level deployment in two forms: operations that wrap request and response model
 * objects, and direct calls that take XML or a PGService and return a Status. Single, batch,
 * undeploy, listing and ping operations share the same Status model, so success and failure are
 * reported the same way.
 */
package com.zallador.cloudstreams.deployment.deployer;

import com.zallador.cloudstreams.config.filters.IServiceFilter;
import com.zallador.cloudstreams.deployment.model.DeployServiceFault;
import com.zallador.cloudstreams.deployment.model.DeployServiceRequest;
import com.zallador.cloudstreams.deployment.model.DeployServiceResponse;
import com.zallador.cloudstreams.deployment.model.DeployServicesRequest;
import com.zallador.cloudstreams.deployment.model.DeployServicesResponse;
import com.zallador.cloudstreams.deployment.model.GetServicesRequest;
import com.zallador.cloudstreams.deployment.model.GetServicesResponse;
import com.zallador.cloudstreams.deployment.model.InvalidRequestFault;
import com.zallador.cloudstreams.deployment.model.PackageAlreadyExistsFault;
import com.zallador.cloudstreams.deployment.model.PackageCreationFault;
import com.zallador.cloudstreams.deployment.model.PingRequest;
import com.zallador.cloudstreams.deployment.model.PingResponse;
import com.zallador.cloudstreams.deployment.model.ServerRuntimeFault;
import com.zallador.cloudstreams.deployment.model.Status;
import com.zallador.cloudstreams.deployment.model.UndeployServiceFault;
import com.zallador.cloudstreams.deployment.model.UndeployServiceRequest;
import com.zallador.cloudstreams.deployment.model.UndeployServiceResponse;
import com.zallador.cloudstreams.deployment.model.UndeployServicesRequest;
import com.zallador.cloudstreams.deployment.model.UndeployServicesResponse;
import com.zallador.pg.config.PGService;

import java.util.Collection;

public interface IServiceDeployer extends IDeployer {

	DeployServiceResponse deployService(DeployServiceRequest request) throws DeployServiceFault, InvalidRequestFault, 
		PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault;	
	
	DeployServicesResponse deployServices(DeployServicesRequest request) throws InvalidRequestFault, 
		PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault;
	
	UndeployServiceResponse undeployService(UndeployServiceRequest request) throws InvalidRequestFault, ServerRuntimeFault, UndeployServiceFault;
	
	UndeployServicesResponse undeployServices(UndeployServicesRequest request) throws InvalidRequestFault, ServerRuntimeFault;
			
	/**
	 * In DefaultServiceDeployer the XML becomes a PGService and is deployed; a parse failure backs
	 * up the XML and propagates.
	 */
	Status deployService(String vsdXml, String serviceName, String targetPkg, boolean persistVsd) throws Exception;
		
	/**
	 * persistVsd controls whether the definition is stored and endpoints are reported;
	 * DefaultServiceDeployer re-registers existing connector keys after deploying.
	 */
	Status deployService(PGService inSvc, boolean persistVsd) throws Exception;
		
	/**
	 * In DefaultServiceDeployer this equals the two-argument form with removeVsdFile true.
	 */
	Status undeployService(String serviceName) ;
	
	/**
	 * removeVsdFile decides whether the stored definition is deleted along with the service.
	 */
	Status undeployService(String serviceName, boolean removeVsdFile);
	
	GetServicesResponse getServices(GetServicesRequest request) throws InvalidRequestFault, ServerRuntimeFault;	
	
	/**
	 * Returns the services accepted by the filter.
	 */
	Collection<PGService> getServices(IServiceFilter criteria);	
	
	/**
	 * Liveness check; DefaultServiceDeployer just returns an empty response.
	 */
	PingResponse ping(PingRequest req);	
}
