/*
 * Guards and prepares the target package around each public deploy* call on an IServiceDeployer
 * type. Before the deployer runs, an existing package must be registered as a custom package. A
 * missing package is created when the request asks for it and names a package, and is rejected
 * with InvalidRequestFault otherwise. After the deployer returns, the response records whether a
 * package was created and carries the package name. The package manager is injected through its
 * setter, while the custom packages registry may be injected or looked up lazily.
 */
package com.zallador.cloudstreams.deployment.aspects;

import com.zallador.cloudstreams.deployment.IPackageManager;
import com.zallador.cloudstreams.deployment.JaxbHelper;
import com.zallador.cloudstreams.deployment.TargetNameHelper;
import com.zallador.cloudstreams.deployment.lifecycle.ICustomPackagesRegistry;
import com.zallador.cloudstreams.deployment.model.BaseDeployMessage;
import com.zallador.cloudstreams.deployment.model.BaseDeployResponseMessage;
import com.zallador.cloudstreams.deployment.model.DeployServiceRequest;
import com.zallador.cloudstreams.deployment.model.DeployServiceResponse;
import com.zallador.cloudstreams.deployment.model.DeployServicesRequest;
import com.zallador.cloudstreams.deployment.model.DeployServicesResponse;
import com.zallador.cloudstreams.deployment.model.InvalidRequestError;
import com.zallador.cloudstreams.deployment.model.InvalidRequestFault;
import com.zallador.cloudstreams.deployment.model.ObjectFactory;
import com.zallador.cloudstreams.deployment.model.ServerRuntimeError;
import com.zallador.cloudstreams.deployment.model.ServerRuntimeFault;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.ConfigUtil;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class PackageAspect implements ICloudStreamsLogger{

	ICustomPackagesRegistry packagesRegistry;
	IPackageManager packageManager;
	
	/**
	 * Shared JAXB object factory, taken once per instance at construction and used to build the
	 * error details.
	 */
	ObjectFactory objFac = JaxbHelper.get().getObjectFactory();
	
	public PackageAspect(){
		
	}
	
	
	@Pointcut("execution(public * com.zallador.cloudstreams.deployment.deployer.IServiceDeployer+.deploy*(..))"
			+ "&& args(request)")
	public void inDeployment(BaseDeployMessage request){}
	
	private InvalidRequestError createInvalidRequestError(String msg){
		InvalidRequestError err = objFac.createInvalidRequestError();
		err.setMessage(msg);
		err.setTargetName(TargetNameHelper.getTargetName());
		err.setTimestamp(Calendar.getInstance());
		return err;
	}
	
	@Around(value="inDeployment(request)", argNames="pjp, request")
	public Object deploy(ProceedingJoinPoint pjp, BaseDeployMessage request) throws Throwable {
		String pkgName = request.getPackageName();
		
		boolean isPkgCreated = false;
		
		// Only the two deploy request types carry a create flag; any other message is treated as
		// not asking for creation.
		boolean isCreatePkg = false;
		if(request instanceof DeployServiceRequest){
			isCreatePkg = ((DeployServiceRequest)request).isCreatePackage();
		}else if(request instanceof DeployServicesRequest){
			isCreatePkg = ((DeployServicesRequest)request).isCreatePackage();
		}
		
		boolean isPkgPresent = packageManager.isPackagePresent(pkgName);

		// An existing package is accepted only if the custom packages registry knows it, so
		// deploying into a package outside that registry fails before any creation or deployment.
		if(isPkgPresent){
			boolean isCustomPkg = getPackagesRegistry().isPackagePresent(pkgName);
			//Check if the package is a custom package and throw InvalidRequestFault
			if(!isCustomPkg){
				String msg = DEPLOY_LOG_RES.newMessage("0102.0055", new Object[]{pkgName}).getMessage();
				throw new InvalidRequestFault(msg,createInvalidRequestError(msg));
			}
		}
		
		
		// Example: with "Foo" absent and the create flag set, Foo is created and later reported as
		// created. With Foo present and the flag set, only a warning is logged. With Foo absent
		// and no flag, or with an empty name that is not present, the request fails.
		if(StringUtils.isNotEmpty(pkgName) && isCreatePkg){
			if(!isPkgPresent){
				createPackage(pkgName, request.getPublisher(), request.getDescription());
				isPkgCreated = true;
			}else{
				deployLogger.warn("0102.0010", new Object[]{pkgName});
			}
		}else if(!isPkgPresent){
			String msg = DEPLOY_LOG_RES.newMessage("0102.0009", new Object[]{pkgName}).getMessage();
			throw new InvalidRequestFault(msg,createInvalidRequestError(msg));
		}
		
		// The deployer runs only once the package is known to exist; a fault from the deployer
		// propagates as is.
		Object response = pjp.proceed();
		if(response instanceof DeployServiceResponse){
			((DeployServiceResponse)response).setPackageCreated(isPkgCreated);
		}else if(response instanceof DeployServicesResponse){
			((DeployServicesResponse)response).setPackageCreated(isPkgCreated);
		}
		
		if(response instanceof BaseDeployResponseMessage){
			((BaseDeployResponseMessage)response).setPackageName(pkgName);
		}
		
		//Note: If the deployment fails and if the package was created, the package will not be deleted
		//by convention. A package will be created only by explicit user action.

		return response;
		
	}

	/**
	 * Creates the package with no publisher and no description.
	 */
	protected void createPackage(String pkgName) throws ServerRuntimeFault{
		createPackage(pkgName, null, null);
	}
	
	/**
	 * Any exception from the package manager, checked or not, becomes a ServerRuntimeFault. Its
	 * message carries the package name and the root-cause message, and its cause is the original
	 * exception.
	 */
	protected void createPackage(String pkgName, String publisherName, String description) throws ServerRuntimeFault{
		try {
			packageManager.createPackage(pkgName, publisherName, description);
		} catch (Exception ex) {

			String rootCausMsg = ExceptionUtils.getRootCauseMessage(ex);

			String msg = DEPLOY_LOG_RES.newMessage("0102.0012",
					new Object[] { pkgName, rootCausMsg }).getMessage();
			ServerRuntimeError err = objFac.createServerRuntimeError();
			err.setMessage(msg);
			err.setTargetName(TargetNameHelper.getTargetName());
			err.setTimestamp(Calendar.getInstance());

			throw new ServerRuntimeFault(msg, err, ex);
		}
	}
	
	/**
	 * On first use, falls back to the bean registered under ICustomPackagesRegistry.BEAN_NAME and
	 * caches it; a registry injected earlier takes precedence.
	 */
	protected ICustomPackagesRegistry getPackagesRegistry(){
		if(packagesRegistry == null){
			packagesRegistry = (ICustomPackagesRegistry) ConfigUtil.getInstance().getBean(ICustomPackagesRegistry.BEAN_NAME);	
		}
		return packagesRegistry;
	}

	public void setPackagesRegistry(ICustomPackagesRegistry packagesRegistry) {
		this.packagesRegistry = packagesRegistry;
	}


	public void setPackageManager(IPackageManager packageManager) {
		this.packageManager = packageManager;
	}

}
