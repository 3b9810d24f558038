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

/**
* UndeployAspect class provides an aspect advice which is executed before any IServiceDeployer.undeploy*(..)
* method is invoked, which is to make sure an instantiated Cloud Service is present before it is undeployed. 
* This is accomplished by validating the request parameters against the CloudStreamsConfiguration instance set 
* on the aspect object. Invalid requests are identified by an empty/null package name or service name, or if the
* package is not active, the requested service does not exist in the CloudStreamsConfiguration object, or
* the service does not belong to the package requesting the undeploy.
*/
@Aspect
public class UndeployAspect implements ICloudStreamsLogger {
    /**
     * Both fields must be set before any undeploy runs, because isPackageOwner dereferences them
     * without null checks.
     */
    CloudStreamsConfiguration  config;
    IPackageManager packageManager;
    
    /**
     * Pointcut which matches an execution of all public IServiceDeployer methods
     * whose name matches the prefix undeploy* and which have a request argument of type BaseDeployMessage
     * @param request BaseDeployMessage which is passed as an argument to the IServiceDeployer (or subclass)
     */
    @Pointcut("execution(public * com.zallador.cloudstreams.deployment.deployer.IServiceDeployer+.undeploy*(..)) && args(request)")
    public void inUndeployment(BaseDeployMessage request) {
        ;// pointcut body, must be empty
    }
    /**
     * Advice invokes the validateUndeployCall request before the actual undeployment request is performed.
     * @param request BaseDeployMessage which is passed as an argument to the IServiceDeployer (or subclass)
     * @throws InvalidRequestFault If service does not belong to the PG package specified in the request
     */
    @Before(value = "inUndeployment(request)", argNames = "request")
    public void undeploy(BaseDeployMessage request) throws InvalidRequestFault {
        // A null request fails both instanceof tests and passes through unvalidated, as do other
        // message types.
        if (request instanceof UndeployServiceRequest) {
            UndeployServiceRequest serviceReq = (UndeployServiceRequest)request;
            String pkgName = serviceReq.getPackageName();
            // A missing ServiceRef leaves the empty name, so validation reports 0102.0028 instead
            // of failing with a NullPointerException.
            String serviceName = "";
            ServiceRef ref = serviceReq.getServiceRef();
            if (ref != null) {
                serviceName = ref.getName();
            }
            validateUndeployCall(pkgName, serviceName);
        } else if (request instanceof UndeployServicesRequest) {
            UndeployServicesRequest servicesReq = (UndeployServicesRequest)request;
            String pkgName = servicesReq.getPackageName();
            UndeployServicesRequest.Services services = servicesReq.getServices();
            if (services != null) {
                List<ServiceRef> refs = services.getServiceRef();
                if (refs != null) {
                    for(ServiceRef ref: refs) {
                        // Each reference is validated in turn, and the first failure aborts the
                        // whole undeployment. A null entry in the list throws NullPointerException
                        // here.
                        validateUndeployCall(pkgName, ref.getName());
                    }
                }
            }
        }
    }
    
    private void validateUndeployCall(String pkgName, String serviceName) throws InvalidRequestFault {
        // The emptiness checks run before the ownership lookup, so isPackageOwner never receives a
        // null package name.
        if (StringUtils.isEmpty(pkgName) || StringUtils.isEmpty(serviceName)) {
            throw getInvalidRequestFault(DEPLOY_LOG_RES.newMessage("0102.0028").getMessage());
        }
        
        boolean isPkgOwner = isPackageOwner(pkgName, serviceName);
        if (!isPkgOwner) {
            throw getInvalidRequestFault(DEPLOY_LOG_RES.newMessage("0102.0029",
                    serviceName, pkgName).getMessage());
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
     * Check whether the package specified in the undeploy request is active and is the same as the one that
     * actually deployed the service
     * @param pkgName String identifying the PG package which deployed the Cloud service
     * @param serviceName String identifying the Cloud Service  which it wants to be undeployed
     * @return boolean indicating whether the PG package (pkgName parameter) is actually the owner of the service 
     * specified in the undeploy request
     */
    protected boolean isPackageOwner(String pkgName, String serviceName) {
        boolean isPkgOwner = false;
        // An inactive package never owns a service, and the configuration is not consulted for it.
        if (packageManager.isPackageActive(pkgName)) {
            PGService pgs = config.getPGService(serviceName);
            // Ownership is the package name stored in the service parameter
            // cloudstreams.vs.target.pkg, compared case-sensitively. An unknown service also
            // yields false and is reported with the same 0102.0029 message as a service owned by
            // another package.
            isPkgOwner = (pgs != null && pkgName.equals(pgs.getParameter("cloudstreams.vs.target.pkg")));
        }
        return isPkgOwner;
    }
    
    /**
     * Setter for the package manager
     * @param packageManager IPackageManager
     */
    public void setPackageManager(IPackageManager packageManager) {
        this.packageManager = packageManager;
    }
    /**
     * Setter for the configuration
     * @param config CloudStreamsConfiguration
     */
    public void setConfig(CloudStreamsConfiguration config) {
        this.config = config;
    }
}
