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

/**
* DeployAspect class provides an aspect advice which is executed before any IServiceDeployer.deploy*(..)
* method is invoked, which is to make sure an identical Cloud Service is not instantiated twice. This is accomplished
* by validating the request parameters against the CloudStreamsConfiguration instance set on the aspect object.
* Invalid requests are identified by an empty/null package name or service-info instance, or if the requested
* service already exists in the CloudStreamsConfiguration object and is not a redeploy.
*/
@Aspect
public class DeployAspect implements ICloudStreamsLogger {
    /**
     * When no configuration is set, the duplicate-service check is skipped and only the package
     * name and service info are validated.
     */
    CloudStreamsConfiguration  config;
    
    /**
     * Pointcut which matches an execution of all public IServiceDeployer methods
     * whose name matches the prefix deploy* and which have a request argument of type BaseDeployMessage
     * @param request BaseDeployMessage which is passed as an argument to the IServiceDeployer (or subclass)
     */
    @Pointcut("execution(public * com.zallador.cloudstreams.deployment.deployer.IServiceDeployer+.deploy*(..)) && args(request)")
    public void inDeployment(BaseDeployMessage request) {
        ; // pointcut body, must be empty
    }
    /**
     * Advice invokes the validateDeploy request before the actual deployment request is performed.
     * @param request BaseDeployMessage which is passed as an argument to the IServiceDeployer (or subclass)
     * @throws InvalidRequestFault If the deployment request is for an already existing service, or if the request
     * parameters are empty and/or null
     */
    @Before(value = "inDeployment(request)", argNames = "request")
    public void deploy(BaseDeployMessage request) throws InvalidRequestFault {
        // A null request, or any message type other than the two handled here, reaches the
        // deployer without validation.
        if (request != null) {
            String pkgName =  request.getPackageName();
            if (request instanceof DeployServiceRequest) {
                DeployServiceRequest serviceReq = (DeployServiceRequest)request;
                ServiceInfo si = serviceReq.getServiceInfo();
                validateDeploy(pkgName, si);
            } else if (request instanceof DeployServicesRequest) {
                DeployServicesRequest servicesReq = (DeployServicesRequest)request;
                DeployServicesRequest.Services services = servicesReq.getServices();
                if (services != null) {
                    List<ServiceInfo> sis = services.getServiceInfo();
                    if (sis != null) {
                        // Every service is checked against the same package name. The first
                        // invalid one throws from this before-advice, so none of the services are
                        // deployed.
                        for(ServiceInfo si: sis) {
                            validateDeploy(pkgName, si);
                        }
                    }
                }
            }
        }
    }
    
    private void validateDeploy(String pkgName, ServiceInfo si) throws InvalidRequestFault {
        // The package name is checked per service, so a request with no services passes even when
        // the package name is empty.
        if (StringUtils.isEmpty(pkgName) || si == null) {
            throw getInvalidRequestFault(DEPLOY_LOG_RES.newMessage("0102.0056").getMessage());
        }
        
        String serviceName = si.getServiceName();
        if (config != null && config.getServices().containsKey(serviceName)) {
        	// A redeploy flag allows replacing a service that already exists under the same name.
        	if (!si.isRedeploy()){
	            // an identical service already exists
	            throw getInvalidRequestFault(DEPLOY_LOG_RES.newMessage("0102.0057",
	                    serviceName, pkgName).getMessage());
        	}
        }
    }
    
    /**
     * Each fault is stamped with the target name and the current time.
     */
    private InvalidRequestFault getInvalidRequestFault(String errMsg) {
        InvalidRequestError err = ErrorBuilder.get().newError(InvalidRequestError.class, errMsg);
        err.setTargetName(TargetNameHelper.getTargetName());
        err.setTimestamp(Calendar.getInstance());
        return new InvalidRequestFault(errMsg, err);
    }
    
    /**
     * Setter for the configuration
     * @param config CloudStreamsConfiguration
     */
    public void setConfig(CloudStreamsConfiguration config) {
        this.config = config;
    }
}
