/*
 * Deploys, undeploys and lists virtual services, either from request/response model objects or
 * from XML and PGService values passed directly. A deploy validates the names, extracts the
 * definition XML, builds a PGService through the injected factory, hands it to the inherited
 * configuration object and reports a Status. Batch calls handle each item separately, so one
 * failure does not stop the rest. Connector registrations in the collection-keys registry are
 * captured before a service is replaced and re-registered after it deploys, because undeploying
 * unregisters them. Both collaborators must be injected through the setters before any deploy or
 * undeploy call.
 */
package com.zallador.cloudstreams.deployment.deployer;

import com.zallador.cloudstreams.config.filters.AllCloudStreamsVirtualServicesFilter;
import com.zallador.cloudstreams.config.filters.IServiceFilter;
import com.zallador.cloudstreams.deployment.ErrorBuilder;
import com.zallador.cloudstreams.deployment.collectionkeys.CollectionKeyDetails;
import com.zallador.cloudstreams.deployment.collectionkeys.CollectionKeys;
import com.zallador.cloudstreams.deployment.collectionkeys.CollectionKeysRegistry;
import com.zallador.cloudstreams.deployment.collectionkeys.model.RegisterConnectorRequest;
import com.zallador.cloudstreams.deployment.collectionkeys.model.UnregisterConnectorRequest;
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
import com.zallador.cloudstreams.deployment.model.PingRequest;
import com.zallador.cloudstreams.deployment.model.PingResponse;
import com.zallador.cloudstreams.deployment.model.ServerRuntimeFault;
import com.zallador.cloudstreams.deployment.model.ServiceInfo;
import com.zallador.cloudstreams.deployment.model.ServiceRef;
import com.zallador.cloudstreams.deployment.model.ServicesStatus;
import com.zallador.cloudstreams.deployment.model.Status;
import com.zallador.cloudstreams.deployment.model.UndeployServiceFault;
import com.zallador.cloudstreams.deployment.model.UndeployServiceRequest;
import com.zallador.cloudstreams.deployment.model.UndeployServiceResponse;
import com.zallador.cloudstreams.deployment.model.UndeployServicesRequest;
import com.zallador.cloudstreams.deployment.model.UndeployServicesResponse;
import com.zallador.cloudstreams.utils.Util;
import com.zallador.pg.config.IServiceFactory;
import com.zallador.pg.config.PGService;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.XMLUtils;
import com.webmethods.sc.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.w3c.dom.Element;

public class DefaultServiceDeployer extends AbstractDeployer implements IServiceDeployer {

	/**
	 * Turns definition XML into a PGService; set through setServiceFactory and used only by
	 * createService.
	 */
	IServiceFactory serviceFactory;
	/**
	 * Registry of connector collection keys per service: read before a redeploy and on undeploy,
	 * written when keys are re-registered.
	 */
	CollectionKeysRegistry collKeysRegistry;

	@Override
	public PingResponse ping(PingRequest request){
		// Answers with an empty response; it only shows that the deployer is reachable.
		return getObjFactory().createPingResponse();
	}
	
	@Override
	public DeployServiceResponse deployService(DeployServiceRequest request) throws DeployServiceFault, InvalidRequestFault, 
		PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault
	{
		// A null request, or one without ServiceInfo, yields an empty response rather than a
		// fault. Validation and deploy errors from deployServiceInfo propagate as
		// InvalidRequestFault, unlike in the batch variant.
		DeployServiceResponse response = getObjFactory().createDeployServiceResponse();
		
		
		if (request != null) {
			ServiceInfo sInfo = request.getServiceInfo();
			
			if (sInfo != null) {				
				String targetPkg = request.getPackageName();
				// status is null when the definition XML is empty, so the response then carries a
				// reference but no status.
				Status status = deployServiceInfo(sInfo, targetPkg);				
				response.setServiceRef(getServiceRef(sInfo));				
				response.setStatus(status);
			}
		}
		
		return response;
	}
		
	@Override
	public DeployServicesResponse deployServices(DeployServicesRequest request) throws InvalidRequestFault, 
		PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault 
	{
		DeployServicesResponse response = getObjFactory().createDeployServicesResponse();
		
		// A missing or empty service list returns a response with no services element.
		if (request != null && isServicesToDeploy(request)) {
			DeployServicesRequest.Services services = request.getServices();
			
			if (services != null) {
				String targetPkg = request.getPackageName();
				ServicesStatus servicesStatus = deployServices(services, targetPkg);
				
				response.setServices(servicesStatus);
			}
		}
		
		return response;
	}
	
	/**
	 * True only for a non-null, non-empty ServiceInfo list.
	 */
	private boolean isServicesToDeploy(DeployServicesRequest request) {
		return ((request != null) && (request.getServices() != null) && 
			(request.getServices().getServiceInfo() != null) && (!request.getServices().getServiceInfo().isEmpty()));
	}
	
	protected ServicesStatus deployServices(DeployServicesRequest.Services services, String targetPkg) throws InvalidRequestFault {	
		ServicesStatus servicesStatus = getObjFactory().createServicesStatus();
		
		List<ServiceInfo> sinfos = services.getServiceInfo();
		
		if (sinfos != null) {				
			for (ServiceInfo sinfo: sinfos) {		
				Status status;
				// Each item is caught separately, so an invalid name or a failed deploy becomes a
				// FAILURE entry with the root cause message, and later items still run.
				try {
					status = deployServiceInfo(sinfo, targetPkg);	
				} 
				catch (Exception ex) {
					status = new Status();
					status.setState(Status.State.FAILURE);
					status.setMessage(ExceptionUtils.getRootCauseMessage(ex));
				}
				// Every input item gets exactly one output entry, in input order; its status may
				// be null when the item carried no XML.
				ServicesStatus.Service svc = getObjFactory().createServicesStatusService();
				ServiceRef ref = getServiceRef(sinfo);
				svc.setServiceRef(ref);
				svc.setStatus(status);
				servicesStatus.getService().add(svc);	
			}				
		}
		
		return servicesStatus;
	}
	
	/**
	 * Echoes the name and key from the input so callers can match results to requests.
	 */
	private ServiceRef getServiceRef(ServiceInfo sinfo) {
		ServiceRef ref = getObjFactory().createServiceRef();
		ref.setName(sinfo.getServiceName());
		ref.setKey(sinfo.getKey());
		
		return ref;
	}
	
	protected Status deployServiceInfo(ServiceInfo sInfo, String targetPkg) throws InvalidRequestFault {
		Status status = null;
		// Validation runs first and throws before any XML is read, so a bad package or service
		// name never reaches the factory.
		sanitizeDeploymentParams(sInfo, targetPkg);
		
		String xmlString = getVsdXml(sInfo); 		
		// Empty XML skips deployment and returns null instead of a FAILURE status.
		if (CollectionUtils.neitherNullNorEmpty(xmlString) ) {
			status = handleDeploy(sInfo, targetPkg, xmlString);			
		}		
		
		return status;
	}
	private void sanitizeDeploymentParams(ServiceInfo sInfo, String targetPkg) throws InvalidRequestFault {
		
		// The package name is checked before the service name, so a request that is bad in both
		// reports only the package.
		if (!Util.isValidPackageName(targetPkg)) {
			String msg = DEPLOY_LOG_RES.newMessage("0102.0061", new Object[]{targetPkg}).getMessage();
			throw new InvalidRequestFault(msg, ErrorBuilder.get().newError(InvalidRequestError.class, msg) );
		}		
		
		String serviceName = sInfo.getServiceName();
		
		if (!Util.isValidVirtualServiceName(serviceName)) {
			String msg = DEPLOY_LOG_RES.newMessage("0102.0063", new Object[]{serviceName}).getMessage();			
			throw new InvalidRequestFault(msg, ErrorBuilder.get().newError(InvalidRequestError.class, msg) );
		}	
	}
	
	protected String getVsdXml(ServiceInfo sInfo) throws InvalidRequestFault {
		String xml = "";

		Object vsdXml = sInfo.getVsdXml();
		
		// An Element payload is serialized from its first child, skipping the wrapper; any other
		// non-null object is used through toString, and a null payload leaves the empty string.
		if (vsdXml instanceof Element) {
			Element vsdElem = (Element) vsdXml;
	
	        // Output the full text from the DOM element
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        try {
	        	/*
	        	 * Serialize the first child rather than the wrapping element itself
	        	 */
				XMLUtils.outDOMNode(vsdElem.getFirstChild(), baos );
				// ByteArrayOutputStream.toString decodes with the platform default charset.
				xml = baos.toString();
			} 
	        catch (Exception e) {
	        	// Any serialization failure becomes an InvalidRequestFault with the original
	        	// exception attached.
	        	throw new InvalidRequestFault("Error parsing VSD XML", ErrorBuilder.get().newError(InvalidRequestError.class, ""), e);
			} 		        
		}
		else if (vsdXml != null) {
			xml = vsdXml.toString();
		}
		
		// unescape the XML if it arrives in escaped form
		if (xml.contains("&lt;")) {
			// For example, &lt;svc name=&quot;a&quot;/&gt; becomes <svc name="a"/>.
			xml = StringEscapeUtils.unescapeXml(xml);
		}
		return xml;
	}
	
	protected Status handleDeploy(ServiceInfo sInfo, String targetPkg, String svcXml) throws InvalidRequestFault {
		Status deployStatus = null;
		
		String serviceName = sInfo.getServiceName();
		
		try {
			// Keys are captured before doUndeploy, because doUndeploy unregisters them;
			// serviceDeploymentDetails re-registers this set once the new version deploys.
			HashSet<RegisterConnectorRequest> prevKeys = collectConnectorRegistrationInfo(serviceName);
			
			// service is already deployed, remove before deploying a new version
			if (sInfo.isRedeploy()) {
				// The old version is removed before the new XML is parsed, so if createService
				// then fails, no version of the service remains deployed.
				doUndeploy(serviceName, true);
			}
			
			PGService pgSvc = createService(svcXml, serviceName, targetPkg);
						
			if (pgSvc != null) {				
				byte[] wsdlRefs = sInfo.getVsdZip();
				// Optional zip bytes are attached only when the request carries them.
				if (wsdlRefs != null) pgSvc.setWsdlJarBytes(wsdlRefs);				
				// On this path persistVsd is always true, so the definition is stored and
				// endpoints are reported.
				deployStatus = serviceDeploymentDetails( pgSvc, true, prevKeys);
			}
		} 
		catch (Exception e) {			
			// Failures from key collection, undeploy or createService are logged with the service
			// name and rethrown as InvalidRequestFault with message 0102.0022.
			deployStatus = getObjFactory().createStatus();
			deployStatus.setState(Status.State.FAILURE);
			deployLogger.error("0102.0022", serviceName, e);
			
			String errMsg = DEPLOY_LOG_RES.newMessage("0102.0022", new Object[]{serviceName}).getMessage();	
			throw new InvalidRequestFault(errMsg, ErrorBuilder.get().newError(InvalidRequestError.class, errMsg), e);
		}
		
		return deployStatus;
	}
	
	
	protected PGService createService(String vsdXml, String serviceName, String targetPkg) throws Exception {
		
		PGService service = null;
		try {
			// On a parse failure, the raw XML is passed to the configuration's backup under the
			// target package and service name, and the exception is then rethrown unchanged.
			service = serviceFactory.createService(vsdXml);
		}
		catch (Exception e) {
			clsConfig.backupFailedService(targetPkg, serviceName, vsdXml);
			throw e;
		}
		
		return service;
	}	
	
	@Override
	public Status deployService(String vsdXml, String serviceName, String targetPkg, boolean persistVsd) throws Exception {
		
		Status deployStatus = null;
		
		// Delegates to deployService(PGService, boolean), which captures connector keys first; a
		// null service from the factory yields a null status.
		PGService svc = createService(vsdXml, serviceName, targetPkg);		

		if (svc != null) {
			deployStatus = deployService(svc, persistVsd);
		}
		
		return deployStatus;
	}

	@Override
	public Status deployService(final PGService inSvc, boolean persistVsd) throws Exception {
		/*
		 * Collect the connector ids so they can be re-established after deploy
		 */
		HashSet<RegisterConnectorRequest> collKeys = collectConnectorRegistrationInfo(inSvc.getName());

		return serviceDeploymentDetails(inSvc, persistVsd, collKeys);
	}

	protected Status serviceDeploymentDetails(final PGService inSvc, boolean persistVsd, HashSet<RegisterConnectorRequest> inKeys) throws Exception {
		
		// The body turns every exception into a FAILURE status, so callers receive a Status rather
		// than an exception for deploy errors.
		final Status status = getObjFactory().createStatus();
		String svcName = inSvc.getName();
		
		deployLogger.info("0102.0015", svcName);
		
		try {
			/*
			 * Deploy the service
			 */
			clsConfig.deployService(inSvc,persistVsd);
			
			// Endpoints are computed and stored on the service only when the definition is
			// persisted; otherwise the status has no endpoints element.
			if (persistVsd) {
				final List<String> eprs = this.getEndpoints(svcName);
				inSvc.setEndpointReferences(eprs.toArray(new String[eprs.size()]));
				
				Status.Endpoints eps = getObjFactory().createStatusEndpoints();
				eps.getEndpoint().addAll(eprs);
				status.setEndpoints(eps);
			}		
			
			/*
			 * Re-establish previous connector ids if any
			 */
			reregisterKeys(inKeys);
				
			/*
			 * Populate the status with a success message
			 */
			String successMsg = DEPLOY_LOG_RES.newMessage("0102.0023", new Object[]{svcName}).getMessage();
			// SUCCESS is set last, so an exception during endpoint lookup or key re-registration
			// still ends in FAILURE.
			status.setMessage(successMsg);	
			status.setState(Status.State.SUCCESS);
		}
		catch (Exception e) {
			// The rollback goes through undeployService, which catches its own errors, so the
			// reported message is always the original exception's. It passes persistVsd as
			// removeVsdFile.
			if (clsConfig.getServices().containsKey(svcName)) {
				// remove the service if it got deployed before the failure
				undeployService(svcName, persistVsd);
			}
			
			status.setMessage(e.getMessage());
			status.setState(Status.State.FAILURE);
			
		}
		return status;		
	}
	protected List<String> getEndpoints(String inSvcName) {
		
		// Returns an empty list when the service is unknown, has no transports or lists the local
		// transport. Both the empty list and the Arrays.asList view are fixed-size, so callers
		// must copy them before adding.
		List<String> endpoints = Collections.<String>emptyList();
		
		// build the endpoints
		PGService svc = clsConfig.getPGService(inSvcName) ;
		if (svc != null 				
				&& svc.getTransports() != null  
				&& (!svc.getTransports().contains("local")))	{			
			
			String[] eprs = clsConfig.getEndpointsForService(inSvcName);
			
			if (eprs != null) {
				endpoints = Arrays.asList(eprs);
			}
		}
		
		return endpoints;
	}
	
	@Override
	public UndeployServiceResponse undeployService(UndeployServiceRequest request) throws InvalidRequestFault, ServerRuntimeFault, UndeployServiceFault {
		// A missing request or ServiceRef gives an empty response. Otherwise the ref is echoed
		// beside the status, and undeploy failures appear in that status rather than as faults.
		UndeployServiceResponse response = getObjFactory().createUndeployServiceResponse();		
		
		if (request != null) {
			ServiceRef serviceRef = request.getServiceRef();
			
			if (serviceRef != null) {
				Status status = undeployService(serviceRef.getName());
				
				response.setStatus(status);
				response.setServiceRef(serviceRef);
			}				    	
		}
		
		return response;
	}
	
	@Override
	public UndeployServicesResponse undeployServices(UndeployServicesRequest request) throws InvalidRequestFault, ServerRuntimeFault {
		UndeployServicesResponse response = getObjFactory().createUndeployServicesResponse();
		
		if (request != null) {
			UndeployServicesRequest.Services services = request.getServices();
			
			if (services != null) {
				// The services element is set even when the ref list is null, giving an empty
				// list; refs are undeployed one by one in list order.
				ServicesStatus servicesStatus = getObjFactory().createServicesStatus();
				List<ServiceRef> servicesToUndeploy = services.getServiceRef();
				
				if (servicesToUndeploy != null) {					
					for (ServiceRef serviceRef: servicesToUndeploy) {
						Status status = undeployService(serviceRef.getName());
						
						ServicesStatus.Service svc = getObjFactory().createServicesStatusService();
						svc.setServiceRef(serviceRef);
						svc.setStatus(status);
						servicesStatus.getService().add(svc);	
					}	
					
				}
				response.setServices(servicesStatus);
			}
		}
	  	
		return response;		
	}
	
	@Override
	public Status undeployService(String serviceName) {
		// Defaults to deleting the stored definition file.
		return undeployService(serviceName, true);
	}
	
	@Override
	public Status undeployService(String serviceName, boolean removeVsdFile) {
		Status status = getObjFactory().createStatus();
		
		// A null or empty name returns a Status with neither state nor message set.
		if (StringUtils.isNotEmpty(serviceName)) {
			
			try {
				boolean isUndeployed = doUndeploy(serviceName, removeVsdFile);
				if (isUndeployed) {					
					status.setState(Status.State.SUCCESS);
					status.setMessage(DEPLOY_LOG_RES.newMessage("0102.0013", new Object[]{serviceName}).getMessage());
				}
				else {
					// A false result, meaning the configuration returned no removed service, gives
					// FAILURE without a message.
					status.setState(Status.State.FAILURE);
				}
			} 
			catch (Exception e) {
				status.setState(Status.State.FAILURE);
				status.setMessage(ExceptionUtils.getRootCauseMessage(e));
			} 
		}	
				
		return status;
	}
	@Override
	public GetServicesResponse getServices(GetServicesRequest request) throws InvalidRequestFault, ServerRuntimeFault {
		GetServicesResponse response = getObjFactory().createGetServicesResponse();
		if(request != null) {
			// Only services accepted by the filter are listed, each reduced to its name and key.
			GetServicesResponse.Services services = getObjFactory().createGetServicesResponseServices();
			// return all registered CloudStreams virtual services
			Collection<PGService> allServices = getServices(new AllCloudStreamsVirtualServicesFilter());			
			if (allServices != null) {
				for(PGService pgs : allServices) {
					GetServicesResponse.Services.Service service = getObjFactory().createGetServicesResponseServicesService();
					service.setName(pgs.getName());
					service.setKey(pgs.getServiceKey());
					services.getService().add(service);
				}
			}			
			
			response.setServices(services);
		}		
		return response;
	}
	
	@Override
	public Collection<PGService> getServices(IServiceFilter  criteria) {		
		// Filtering is delegated to the configuration object, and its collection is returned as
		// is.
		return clsConfig.apply(criteria);
	}

	protected boolean doUndeploy(String svcName, boolean removeVsdFile) throws DeploymentException {
		
		// Keys are unregistered before the service is removed, which is why handleDeploy must
		// collect them before calling this on redeploy.
		deployLogger.info("0102.0014", svcName);
		
		// first unregister any keys from the collection keys registry
		unregisterCollectionKeys(svcName);
		
		// undeploy the service from CloudStreams Core		
		final PGService undeployedSvc = clsConfig.undeployService(svcName, removeVsdFile);
		
		// True only when the configuration returns the removed service.
		return (undeployedSvc != null);		
	}
	
	protected void unregisterCollectionKeys(String serviceName) {
		// Each key detail registered for the service yields one unregister call, with the final
		// flag always true.
		final CollectionKeys keys = collKeysRegistry.getCollectionKeysForService(serviceName);
		for(final CollectionKeyDetails nextDetails : keys.getCollectionKeys()) {
			final UnregisterConnectorRequest req = unregRequestFromDetails(serviceName, nextDetails);
			collKeysRegistry.unregisterConnectorService(req);
		}
	}
	
	protected UnregisterConnectorRequest unregRequestFromDetails(String svcName, CollectionKeyDetails inDetails) {
		return new UnregisterConnectorRequest(svcName, inDetails.getConnectorServiceName(), inDetails.getConnectorServicePackageName(), true);
	}	

	protected HashSet<RegisterConnectorRequest> collectConnectorRegistrationInfo(String svcName) {
		// Rebuilds register requests from the current key details so they can be replayed after
		// deployment; as a set, equal requests are replayed once.
		final CollectionKeys collKeys = collKeysRegistry.getCollectionKeysForService(svcName);
		HashSet<RegisterConnectorRequest> returnSet = new HashSet<RegisterConnectorRequest>();
		
		for(final CollectionKeyDetails nextDetails : collKeys.getCollectionKeys()) {
			returnSet.add(regRequestFromDetails(svcName, nextDetails)) ;
		}
		
		return returnSet;
	}	
	
	protected RegisterConnectorRequest regRequestFromDetails(String svcName, CollectionKeyDetails inDetails) {
		return new RegisterConnectorRequest(svcName, inDetails.getConnectorServiceName(), inDetails.getCollectionKey(), inDetails.getConnectorServicePackageName());
	}	
	
	protected void reregisterKeys(HashSet<RegisterConnectorRequest> inRequests) {
		// A null or empty set registers nothing.
		if (CollectionUtils.neitherNullNorEmpty(inRequests)) {
		
			for(RegisterConnectorRequest nextRequest : inRequests) {
				collKeysRegistry.registerConnectorService(nextRequest);		
			}
		}
	}
	
	/*
	 * Setters
	 */
	public void setServiceFactory(IServiceFactory svcFac) {
		// Must be set before createService runs; there is no default.
		serviceFactory = svcFac;
	}
	
	public void setCollectionKeysRegistry(CollectionKeysRegistry registry) {
		collKeysRegistry = registry;
	}
}
