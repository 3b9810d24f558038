/*
 * Checks undeploy requests before a service deployer runs them. It applies to any public undeploy*
 * method on an IServiceDeployer type whose single argument is a BaseDeployMessage, and each named
 * service must be owned by the named package. Ownership means the package is active in the package
 * manager and the service's PGService target-package parameter equals that package name. A failed
 * check throws InvalidRequestFault, so the undeploy is never entered. The configuration and the
 * package manager must both be set through their setters before a request arrives, because the
 * ownership check uses them without null checks.
 */
package com.zallador.cloudstreams.deployment.aspects;

import com.zallador.cloudstreams.config.CloudStreamsConfiguration;
import com.zallador.cloudstreams.deployment.ErrorBuilder;
import com.zallador.cloudstreams.deployment.IPackageManager;
import com.zallador.cloudstreams.deployment.TargetNameHelper;
import com.zallador.cloudstreams.deployment.model.BaseDeployMessage;
import com.zallador.cloudstreams.deployment.model.InvalidRequestError;
import com.zallador.cloudstreams.deployment.model.InvalidRequestFault;
import com.zallador.cloudstreams.deployment.model.ServiceRef;
import com.zallador.cloudstreams.deployment.model.UndeployServiceRequest;
import com.zallador.cloudstreams.deployment.model.UndeployServicesRequest;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.config.PGService;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class UndeployAspect implements ICloudStreamsLogger{

	CloudStreamsConfiguration config;
	IPackageManager packageManager;

	/**
	 * Intercept undeploy requests sent to the service deployers
	 * @param request
	 */
	@Pointcut("execution(public * com.zallador.cloudstreams.deployment.deployer.IServiceDeployer+.undeploy*(..)) && args(request)")
	public void inUndeployment(BaseDeployMessage request){}
	
	@Before(value="inUndeployment(request)", argNames="request")
	public void undeploy(BaseDeployMessage request) throws InvalidRequestFault{
		
		if(request instanceof UndeployServiceRequest){
			UndeployServiceRequest undeployReq = (UndeployServiceRequest) request;
			String pkgName = undeployReq.getPackageName();
			// Defaults to empty so that a missing service reference fails the empty-name check
			// below instead of reaching the ownership lookup.
			String serviceName = "";
			
			ServiceRef ref = undeployReq.getServiceRef();
			if(ref != null){
				serviceName = ref.getName();
			}
			
			validateUndeployCall(pkgName, serviceName);
		}else if(request instanceof UndeployServicesRequest){
			UndeployServicesRequest undeployReq = (UndeployServicesRequest) request;
			String pkgName = undeployReq.getPackageName();

			
			UndeployServicesRequest.Services services = undeployReq.getServices();
			
			// With no Services element, no list or an empty list, nothing is validated for the
			// multi-service request.
			if(services != null){
				List<ServiceRef> refs = services.getServiceRef();
				if(refs != null){
					for(ServiceRef ref : refs){
						validateUndeployCall(pkgName, ref.getName());
					}
					
				}
			}
			
			
		}
		
	}

	/**
	 * The emptiness check runs first, which also guarantees pkgName is non-null before
	 * isPackageOwner calls equals on it.
	 */
	private void validateUndeployCall(String pkgName, String serviceName) throws InvalidRequestFault{
		if(StringUtils.isEmpty(pkgName) || StringUtils.isEmpty(serviceName)){
			throw getInvalidRequestFault(DEPLOY_LOG_RES.newMessage("0102.0028").getMessage());
		}
		
		boolean isPkgOwner = isPackageOwner(pkgName, serviceName);
		if(!isPkgOwner){
			throw getInvalidRequestFault(DEPLOY_LOG_RES.newMessage("0102.0029", new Object[]{serviceName, pkgName}).getMessage());
		}
	}
	
	
	private InvalidRequestFault getInvalidRequestFault(String errMsg) {

		InvalidRequestError err = ErrorBuilder.get().newError(
				InvalidRequestError.class, errMsg);

		err.setTargetName(TargetNameHelper.getTargetName());
		err.setTimestamp(Calendar.getInstance());
		return new InvalidRequestFault(errMsg,err);
	}
	
	/**
	 * Protected so subclasses can change the ownership rule. Example: if the PGService for "s1"
	 * has cloudstreams.vs.target.pkg set to "PkgA", undeploying s1 from active PkgA passes and
	 * from PkgB fails. An inactive package, or a service with no PGService, returns false without
	 * any comparison.
	 */
	protected boolean isPackageOwner(String pkgName, String serviceName) {
		boolean isPkgOwner = false;
		if (packageManager.isPackageActive(pkgName)) {
			PGService pgs = config.getPGService(serviceName);
			isPkgOwner= (pgs != null) && pkgName.equals(pgs
					.getParameter("cloudstreams.vs.target.pkg"));

		}
		return isPkgOwner;
	}

	public void setPackageManager(IPackageManager packageManager) {
		this.packageManager = packageManager;
	}
	
	public void setConfig(CloudStreamsConfiguration config) {
		this.config = config;
	}
	
}
