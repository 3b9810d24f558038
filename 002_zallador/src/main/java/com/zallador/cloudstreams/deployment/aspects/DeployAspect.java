/*
 * Checks deploy requests before a service deployer runs them. It applies to any public deploy*
 * method on an IServiceDeployer type whose single argument is a BaseDeployMessage, and validates
 * each carried ServiceInfo against the package name and the current configuration. A failed check
 * throws InvalidRequestFault from the before advice, so the deployer method is never entered. The
 * configuration comes in through setConfig.
 */
package com.zallador.cloudstreams.deployment.aspects;

import com.zallador.cloudstreams.config.CloudStreamsConfiguration;
import com.zallador.cloudstreams.deployment.ErrorBuilder;
import com.zallador.cloudstreams.deployment.TargetNameHelper;
import com.zallador.cloudstreams.deployment.model.BaseDeployMessage;
import com.zallador.cloudstreams.deployment.model.DeployServiceRequest;
import com.zallador.cloudstreams.deployment.model.DeployServicesRequest;
import com.zallador.cloudstreams.deployment.model.InvalidRequestError;
import com.zallador.cloudstreams.deployment.model.InvalidRequestFault;
import com.zallador.cloudstreams.deployment.model.ServiceInfo;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class DeployAspect implements ICloudStreamsLogger{

	/**
	 * Set through setConfig. While it is null the already-deployed check is skipped, and only the
	 * package name and the service info are checked.
	 */
	CloudStreamsConfiguration config;
	/**
	 * Intercept deploy requests sent to the service deployers
	 * @param request
	 */
	@Pointcut("execution(public * com.zallador.cloudstreams.deployment.deployer.IServiceDeployer+.deploy*(..)) && args(request)")
	public void inDeployment(BaseDeployMessage request){}
	
	@Before(value="inDeployment(request)", argNames="request")
	public void deploy(BaseDeployMessage request) throws InvalidRequestFault{
		
		// A null request, or a message of any other subtype, passes with no check. A multi-service
		// request with no Services element, no list or an empty list is not checked either, not
		// even for its package name.
		if(request != null){
			String pkgName = request.getPackageName();
			
			if(request instanceof DeployServiceRequest){
				DeployServiceRequest deployReq = (DeployServiceRequest) request;
				ServiceInfo si = deployReq.getServiceInfo();
				
				validateDeploy(pkgName, si);
			}else if(request instanceof DeployServicesRequest){
				DeployServicesRequest deployReq = (DeployServicesRequest) request;
				DeployServicesRequest.Services services = deployReq.getServices();
				
				if(services != null){
					List<ServiceInfo> sis = services.getServiceInfo();
					if(sis != null){
						for(ServiceInfo si : sis){
							validateDeploy(pkgName, si);
						}
						
					}
				}
			}
		}
		
	}
	
	/**
	 * Runs for each service separately, so the first failing service throws and the rest of the
	 * list is not examined.
	 */
	private void validateDeploy(String pkgName, ServiceInfo si) throws InvalidRequestFault{
		
		if(StringUtils.isEmpty(pkgName) || si == null){
			throw getInvalidRequestFault(DEPLOY_LOG_RES.newMessage("0102.0056").getMessage());
		}
		
		// A configured service blocks deployment unless it is flagged as a redeploy. If "orders"
		// is already in config.getServices(), a request for it with isRedeploy false fails with
		// the service and package names in the message, while isRedeploy true passes.
		String serviceName = si.getServiceName();
		
		//If the service is already available in the configuration and it is not a re-deploy 
		//of the same service, throw an InvalidRequestFault
		if (config != null && config.getServices().containsKey(serviceName) && !si.isRedeploy()) {
			throw getInvalidRequestFault(DEPLOY_LOG_RES.newMessage("0102.0057", new Object[] { serviceName, pkgName })
					.getMessage());
		}
	}

	
	/**
	 * Builds the fault's error detail with the same message, stamped with this server's target
	 * name and the current time.
	 */
	private InvalidRequestFault getInvalidRequestFault(String errMsg) {

		InvalidRequestError err = ErrorBuilder.get().newError(
				InvalidRequestError.class, errMsg);

		err.setTargetName(TargetNameHelper.getTargetName());
		err.setTimestamp(Calendar.getInstance());
		return new InvalidRequestFault(errMsg,err);
	}
	
	public void setConfig(CloudStreamsConfiguration config) {
		this.config = config;
	}
	
}
