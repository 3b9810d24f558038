/*
 * Deploys a project by handing the request to the service deployer and folding the per-service
 * results into one project state, and deletes a project by undeploying each configured service
 * whose package matches, then removing the package itself. Both operations start from a SUCCESS
 * status and return it unchanged when the request is null. The service deployer, package manager
 * and inherited configuration are set through setters and must be present before either operation
 * runs, since each is used without a null check.
 */
package com.zallador.cloudstreams.deployment.deployer;

import com.zallador.cloudstreams.config.filters.PackageNameServiceFilter;
import com.zallador.cloudstreams.deployment.IPackageManager;
import com.zallador.cloudstreams.deployment.model.DeleteProjectRequest;
import com.zallador.cloudstreams.deployment.model.DeleteProjectResponse;
import com.zallador.cloudstreams.deployment.model.DeployProjectRequest;
import com.zallador.cloudstreams.deployment.model.DeployProjectResponse;
import com.zallador.cloudstreams.deployment.model.DeployServicesResponse;
import com.zallador.cloudstreams.deployment.model.InvalidRequestFault;
import com.zallador.cloudstreams.deployment.model.PackageAlreadyExistsFault;
import com.zallador.cloudstreams.deployment.model.PackageCreationFault;
import com.zallador.cloudstreams.deployment.model.PackageDeleteFault;
import com.zallador.cloudstreams.deployment.model.PackageStopFault;
import com.zallador.cloudstreams.deployment.model.ServerRuntimeFault;
import com.zallador.cloudstreams.deployment.model.ServiceRef;
import com.zallador.cloudstreams.deployment.model.ServicesStatus;
import com.zallador.cloudstreams.deployment.model.ServicesStatus.Service;
import com.zallador.cloudstreams.deployment.model.Status;
import com.zallador.cloudstreams.deployment.model.Status.State;
import com.zallador.pg.config.PGService;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Default implementation of project related operations (deploy, delete).
 * 
 */
public class DefaultProjectDeployer extends AbstractDeployer implements IProjectDeployer {

	/**
	 * Used both for deployment and for per-service undeployment; set by setServiceDeployer.
	 */
	IServiceDeployer serviceDeployer;
	IPackageManager packageMgr;
	

	/* (non-Javadoc)
	 * @see com.zallador.cloudstreams.deployment.deployer.IProjectDeployer#deployProject(com.zallador.cloudstreams.deployment.model.DeployProjectRequest)
	 */
	@Override
	public DeployProjectResponse deployProject(DeployProjectRequest req) throws InvalidRequestFault,
			PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault {
		DeployProjectResponse resp = getObjFactory().createDeployProjectResponse();
		Status deploymentStatus = getObjFactory().createStatus();
		deploymentStatus.setState(State.SUCCESS);
		resp.setStatus(deploymentStatus);
		if (req != null) {
			// Any fault from the service deployer reaches the caller directly instead of being
			// turned into a FAILURE status.
			DeployServicesResponse svcResp = serviceDeployer.deployServices(req);
			ServicesStatus servicesStatus = svcResp.getServices();
			// The status object is already attached to the response above, so overwriting its
			// state here updates what is returned.
			State projState = getProjectDeployState(servicesStatus);
			deploymentStatus.setState(projState);
			resp.setServices(servicesStatus);
			resp.setPackageName(req.getPackageName());
		}
		return resp;
	}

	/**
	 * From the statuses of the individual services in the servicesStatus argument,
	 * determine the overall state of the deployment.
	 * 
	 * @param servicesStatus
	 * @return State
	 */
	protected State getProjectDeployState(ServicesStatus servicesStatus) {
		State projState = State.SUCCESS;
		// Duplicates collapse in the set, so only which states occur matters, not how many
		// services had each one.
		Set<State> serviceStates = EnumSet.noneOf(State.class);
		if (servicesStatus != null) {
			List<ServicesStatus.Service> services = servicesStatus.getService();
			if (services != null) {
				for (Service service : services) {
					Status status = service.getStatus();
					// Services without a status contribute nothing; if none have one, the set
					// stays empty and the result is SUCCESS.
					if (status != null) {
						serviceStates.add(status.getState());
					}
				}
			}
		}
		// Only FAILURE and SUCCESS service states affect the overall state of the project
		if (serviceStates.contains(State.FAILURE))
		{
			// Example: states {SUCCESS, FAILURE} give PARTIAL, {FAILURE} alone gives FAILURE, and
			// any set without FAILURE leaves SUCCESS.
			if (serviceStates.contains(State.SUCCESS))
			{
				projState = State.PARTIAL;
			}
			else
			{
				projState = State.FAILURE;
			}
		}
		return projState;
	}

	/* (non-Javadoc)
	 * @see com.zallador.cloudstreams.deployment.deployer.IProjectDeployer#deleteProject(com.zallador.cloudstreams.deployment.model.DeleteProjectRequest)
	 */
	@Override
	public DeleteProjectResponse deleteProject(DeleteProjectRequest req) throws InvalidRequestFault,
			PackageDeleteFault, PackageStopFault, ServerRuntimeFault {
		DeleteProjectResponse resp = getObjFactory().createDeleteProjectResponse();
		Status projDelStatus = getObjFactory().createStatus();
		projDelStatus.setState(State.SUCCESS);
		resp.setStatus(projDelStatus);
		if (req != null) {
			String pkgName = req.getPackageName();
			try {
				List<PGService> servicesToUndeploy = getServicesInTargetPackage(pkgName);
				if (servicesToUndeploy != null && !servicesToUndeploy.isEmpty()) {
					ServicesStatus servicesStatus = getObjFactory().createServicesStatus();
					// Attached before the loop, so if an undeploy throws, the entries added so far
					// stay in the response while the catch marks the project FAILURE.
					resp.setServices(servicesStatus);					
					for (PGService service : servicesToUndeploy) {
						Status undeployStatus = doUndeployService(service);
						Service svc = getObjFactory().createServicesStatusService();
						ServiceRef ref = buildServiceRef(service);						
						svc.setServiceRef(ref);
						svc.setStatus(undeployStatus);
						servicesStatus.getService().add(svc);						
					}

					// build overall project state
					State projDelState = getProjectDeployState(servicesStatus);
					deployLogger.debug("0102.0025", new Object[] { projDelState, pkgName });
					projDelStatus.setState(projDelState);
				}

				// Runs even when no services matched the package, but only if every undeploy
				// returned without throwing.
				boolean isDeleted = packageMgr.deletePackage(pkgName);
				if (!isDeleted)
				{
					deployLogger.warn("0102.0026", new Object[] { State.FAILURE, pkgName });
					// A failed package deletion overrides any aggregated service state, including
					// SUCCESS or PARTIAL.
					projDelStatus.setState(State.FAILURE);
					projDelStatus.setMessage(DEPLOY_LOG_RES.newMessage("0102.0024", new Object[] { pkgName, "" }).getMessage());
				}
				else
				{
					// On successful deletion the state from the service results is kept, so a
					// PARTIAL undeploy still reports PARTIAL alongside this message.
					projDelStatus.setMessage(DEPLOY_LOG_RES.newMessage("0102.0027", new Object[] { pkgName }).getMessage());
				}
			} catch (Exception e) {
				// The catch covers lookup, undeploy and deletion; any exception ends the operation
				// with FAILURE and its message, and package deletion is skipped if the exception
				// came earlier.
				Object[] params = { pkgName, e.getMessage() };
				String errMsg = DEPLOY_LOG_RES.newMessage("0102.0024", params)
						.getMessage();
				projDelStatus.setState(State.FAILURE);
				projDelStatus.setMessage(errMsg);
				deployLogger.error("0102.0024", params, e);
			}
		}
		return resp;
	}
	
	protected List<PGService> getServicesInTargetPackage(String pkgName) {
		// Relies on clsConfig having been set through setCloudStreamsConfig; returns the
		// configured services selected by the package-name filter.
		return clsConfig.apply(new PackageNameServiceFilter(pkgName));
	}
	
	protected Status doUndeployService(PGService service) {
		String svcName = service.getName();
		// Undeploys by name only, so the service key is used solely in the reported ServiceRef.
		return serviceDeployer.undeployService(svcName);
	}

	private ServiceRef buildServiceRef(PGService service) {
		ServiceRef ref = getObjFactory().createServiceRef();
		ref.setName(service.getName());
		ref.setKey(service.getServiceKey());
		return ref;
	}

	public void setServiceDeployer(IServiceDeployer serviceDeployer) {
		this.serviceDeployer = serviceDeployer;
	}

	public void setPackageMgr(IPackageManager packageMgr) {
		this.packageMgr = packageMgr;
	}
}
