/*
 * Deploys, undeploys and lists virtual services for request objects, and answers each with
 * response objects that carry a per-service status. A deploy request is checked for valid package
 * and service names. Its VSD payload is then read as XML text, turned into a PGService by the
 * injected factory, and passed to clsConfig for deployment, with endpoints added when the VSD is
 * persisted. Connector registrations held in the registry under the service name are captured
 * before a redeploy undeploys the service, because doUndeploy unregisters them, and they are
 * registered again after a successful deploy. Both setters must run before any deploy or undeploy
 * call, since those paths call the factory and registry directly.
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
     * Turns VSD XML text into a PGService inside createService, and is set through
     * setServiceFactory.
     */
    IServiceFactory serviceFactory;

    /**
     * Holds collection keys per service name: it is read to build register and unregister requests
     * and written when keys are registered again after a deploy.
     */
    CollectionKeysRegistry collKeysRegistry;

    @Override
    public PingResponse ping(PingRequest parameters) {
        // Returns a fresh response object with nothing set on it, so a caller only learns that the
        // deployer answered.
        return getObjFactory().createPingResponse();
    }

    @Override
    public DeployServiceResponse deployService(DeployServiceRequest parameters) throws DeployServiceFault, InvalidRequestFault, PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault {
        DeployServiceResponse response = getObjFactory().createDeployServiceResponse();
        // A null request or missing service info gives back a response with no status and no
        // service ref, not a fault.
        if (parameters != null) {
            ServiceInfo sInfo = parameters.getServiceInfo();
            if (sInfo != null) {
                String targetPkg = parameters.getPackageName();
                // Unlike the batch path, an InvalidRequestFault from validation or a failed deploy
                // reaches the caller here, and the status is null when the VSD payload yields no
                // XML text.
                Status status = deployServiceInfo(sInfo, targetPkg);
                response.setServiceRef(getServiceRef(sInfo));
                response.setStatus(status);
            }
        }
        return response;
    }

    @Override
    public DeployServicesResponse deployServices(DeployServicesRequest parameters) throws InvalidRequestFault, PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault {
        DeployServicesResponse response = getObjFactory().createDeployServicesResponse();
        // A missing or empty service list gives back a response whose services are left unset.
        if (parameters != null && isServicesToDeploy(parameters)) {
            DeployServicesRequest.Services services = parameters.getServices();
            if (services != null) {
                String targetPkg = parameters.getPackageName();
                ServicesStatus servicesStatus = deployServices(services, targetPkg);
                response.setServices(servicesStatus);
            }
        }
        return response;
    }

    /**
     * True only when the request, its services holder and its service-info list are all present
     * and the list has at least one entry.
     */
    private boolean isServicesToDeploy(DeployServicesRequest parameters) {
        return parameters != null
                && parameters.getServices() != null
                && parameters.getServices().getServiceInfo() != null
                && !parameters.getServices().getServiceInfo().isEmpty();
    }

    /**
     * Each service is deployed on its own, and any exception, including an InvalidRequestFault for
     * a bad name, becomes a FAILURE status with the root-cause message, so one bad entry does not
     * stop the rest. Results are added in request order.
     */
    protected ServicesStatus deployServices(DeployServicesRequest.Services services, String targetPkg)
            throws InvalidRequestFault {
        ServicesStatus servicesStatus = getObjFactory().createServicesStatus();
        List<ServiceInfo> sinfos = services.getServiceInfo();
        if (sinfos != null) {
            for (ServiceInfo sinfo : sinfos) {
                Status status;
                try {
                    status = deployServiceInfo(sinfo, targetPkg);
                } catch (Exception ex) {
                    status = new Status();
                    status.setState(Status.State.FAILURE);
                    status.setMessage(ExceptionUtils.getRootCauseMessage(ex));
                }
                ServicesStatus.Service svc = getObjFactory().createServicesStatusService();
                // The returned ref echoes the name and key from the request, not values read back
                // from the deployed service.
                ServiceRef ref = getServiceRef(sinfo);
                svc.setServiceRef(ref);
                svc.setStatus(status);
                servicesStatus.getService().add(svc);
            }
        }
        return servicesStatus;
    }

    private ServiceRef getServiceRef(ServiceInfo sinfo) {
        ServiceRef ref = getObjFactory().createServiceRef();
        ref.setName(sinfo.getServiceName());
        ref.setKey(sinfo.getKey());
        return ref;
    }

    /**
     * Names are validated before the VSD is read, so a bad package name fails without touching the
     * XML. If the payload gives an empty string, for example when no VSD is supplied, no deploy
     * happens and null is returned.
     */
    protected Status deployServiceInfo(ServiceInfo sInfo, String targetPkg)
            throws InvalidRequestFault {

        Status status = null;
        sanitizeDeploymentParams(sInfo, targetPkg);
        String xmlString = getVsdXml(sInfo);

        if (CollectionUtils.neitherNullNorEmpty(xmlString)) {
            status = handleDeploy(sInfo, targetPkg, xmlString);
        }
        return status;
    }

    /**
     * The package name is checked before the service name, so a request where both are invalid
     * reports only the package error.
     */
    private void sanitizeDeploymentParams(ServiceInfo sInfo, String targetPkg) throws InvalidRequestFault {

        if (!Util.isValidPackageName(targetPkg)) {
            String msg = DEPLOY_LOG_RES.newMessage("0102.0061", new Object[]{targetPkg}).getMessage();
            throw new InvalidRequestFault(msg,
                    ErrorBuilder.get().newError(InvalidRequestError.class, msg));
        }

        String serviceName = sInfo.getServiceName();
        if (!Util.isValidVirtualServiceName(serviceName)) {
            String msg = DEPLOY_LOG_RES.newMessage("0102.0063", new Object[]{serviceName}).getMessage();
            throw new InvalidRequestFault(msg,
                    ErrorBuilder.get().newError(InvalidRequestError.class, msg));
        }

    }

    /**
     * A DOM element payload is written out from its first child, so the element itself acts as a
     * wrapper and any later children are not included. Any other non-null payload is taken through
     * toString, and a null payload leaves the empty string.
     */
    protected String getVsdXml(ServiceInfo sInfo) throws InvalidRequestFault {

        String xml = "";
        Object vsdXml = sInfo.getVsdXml();
        if (vsdXml instanceof Element) {
            Element vsdElem = (Element)vsdXml;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                XMLUtils.outDOMNode(vsdElem.getFirstChild(), baos);
                xml = baos.toString();
            } catch (Exception e) {
                // Serialization errors are wrapped in an InvalidRequestFault that keeps the
                // original exception as its cause.
                throw new InvalidRequestFault("Error parsing VSD XML",
                        ErrorBuilder.get().newError(InvalidRequestError.class, ""), e);
            }
        } else if (vsdXml != null) {
            xml = vsdXml.toString();
        }

        // escaped XML content is turned back into markup
        if (xml.contains("&lt;")) {
            // The whole string is unescaped once the marker is found, so for example "&lt;a&gt;"
            // becomes "<a>".
            xml = StringEscapeUtils.unescapeXml(xml);
        }
        return xml;
    }

    /**
     * Keys are captured first because the redeploy undeploy removes them. Exceptions from that
     * step or from the factory are logged and rethrown as an InvalidRequestFault. Failures inside
     * serviceDeploymentDetails come back as a FAILURE status instead of being thrown.
     */
    protected Status handleDeploy(ServiceInfo sInfo, String targetPkg, String svcXml) throws InvalidRequestFault {

        Status deployStatus = null;
        String serviceName = sInfo.getServiceName();
        try {
            HashSet<RegisterConnectorRequest> prevKeys = collectConnectorRegistrationInfo(serviceName);
            if (sInfo.isRedeploy()) {
                // The undeploy result is ignored, so redeploying a service that is not deployed
                // still goes on to create it.
                doUndeploy(serviceName, true);
            }
            PGService pgSvc = createService(svcXml, serviceName, targetPkg);

            if (pgSvc != null) {
                byte[] wsdlRefs = sInfo.getVsdZip();
                // The zip bytes are attached only when the request carries them.
                if (wsdlRefs != null) {
                    pgSvc.setWsdlJarBytes(wsdlRefs);
                }
                deployStatus = serviceDeploymentDetails(pgSvc, true, prevKeys);
            }
        } catch (Exception e) {
            deployStatus = getObjFactory().createStatus();
            deployStatus.setState(Status.State.FAILURE);
            deployLogger.error("0102.0022", serviceName, e);
            String errMsg = DEPLOY_LOG_RES.newMessage("0102.0022", new Object[]{serviceName}).getMessage();
            throw new InvalidRequestFault(errMsg,
                    ErrorBuilder.get().newError(InvalidRequestError.class, errMsg), e);
        }
        return deployStatus;
    }

    /**
     * When the factory throws, the VSD text is handed to clsConfig.backupFailedService under the
     * package and service names, and then the same exception is rethrown.
     */
    protected PGService createService(String vsdXml, String serviceName, String targetPkg) throws Exception {

        PGService service = null;
        try {
            service = serviceFactory.createService(vsdXml);
        } catch (Exception e) {
            clsConfig.backupFailedService(targetPkg, serviceName, vsdXml);
            throw e;
        }
        return service;
    }

    /**
     * Unlike handleDeploy, this path does no name validation and no redeploy undeploy. It returns
     * null when the factory returns no service.
     */
    @Override
    public Status deployService(String vsdXml, String serviceName,
                                String targetPkg, boolean persistVsd) throws Exception {

        Status deployStatus = null;
        PGService svc = createService(vsdXml, serviceName, targetPkg);
        if (svc != null) {
            deployStatus = deployService(svc, persistVsd);
        }
        return deployStatus;
    }

    @Override
    public Status deployService(PGService inSvc, boolean persistVsd) throws Exception {

        // Keys are captured under the service's own name with no undeploy in between, so the
        // registrations found are the ones registered again after the deploy.
        HashSet<RegisterConnectorRequest> collKeys = collectConnectorRegistrationInfo(inSvc.getName());
        return serviceDeploymentDetails(inSvc, persistVsd, collKeys);
    }

    /**
     * Deploys through clsConfig and, on success, fills in the endpoints, registers the given keys
     * again and sets a SUCCESS message. Any exception turns into a FAILURE status carrying the
     * exception's own message rather than its root cause.
     */
    protected Status serviceDeploymentDetails(PGService inSvc, boolean persistVsd, HashSet<RegisterConnectorRequest> inKeys) throws Exception {

        Status status = getObjFactory().createStatus();
        String svcName = inSvc.getName();
        deployLogger.info("0102.0015", svcName);
        try {
            clsConfig.deployService(inSvc, persistVsd);
            if (persistVsd) {
                // Endpoints are looked up only when the VSD is persisted, and the same list is
                // stored both on the service and on the status.
                List<String> eprs = getEndpoints(svcName);
                inSvc.setEndpointReferences(eprs.toArray(new String[eprs.size()]));
                Status.Endpoints eps = getObjFactory().createStatusEndpoints();
                eps.getEndpoint().addAll(eprs);
                status.setEndpoints(eps);
            }
            // Keys are registered again only after clsConfig has deployed without throwing, so a
            // failed deploy leaves them unregistered.
            reregisterKeys(inKeys);
            String successMsg = DEPLOY_LOG_RES.newMessage("0102.0023", new Object[]{svcName}).getMessage();
            status.setMessage(successMsg);
            status.setState(Status.State.SUCCESS);
        } catch (Exception e) {
            // If the failed service is still listed in clsConfig, it is undeployed with the same
            // persistVsd flag. That call turns its own errors into a status, which is discarded
            // here.
            if (clsConfig.getServices().containsKey(svcName)) {
                undeployService(svcName, persistVsd);
            }
            status.setMessage(e.getMessage());
            status.setState(Status.State.FAILURE);
        }
        return status;
    }

    /**
     * Gives an empty list when the service is unknown, has no transports, or lists the "local"
     * transport. Otherwise it wraps the endpoint array from clsConfig, and a null array also gives
     * an empty list.
     */
    protected List<String> getEndpoints(String inSvcName) {

        // The shared empty list is immutable, and the callers only read from it.
        List<String> endpoints = Collections.EMPTY_LIST;
        PGService svc = clsConfig.getPGService(inSvcName);
        if (svc != null && svc.getTransports() != null && !svc.getTransports().contains("local")) {
            String[] eprs = clsConfig.getEndpointsForService(inSvcName);
            if (eprs != null) {
                endpoints = Arrays.asList(eprs);
            }
        }
        return endpoints;
    }

    @Override
    public UndeployServiceResponse undeployService(UndeployServiceRequest parameters) throws InvalidRequestFault, ServerRuntimeFault, UndeployServiceFault {

        UndeployServiceResponse response = getObjFactory().createUndeployServiceResponse();
        // A null request or service ref gives back an empty response, and only the ref's name is
        // used to undeploy.
        if (parameters != null) {
            ServiceRef serviceRef = parameters.getServiceRef();
            if (serviceRef != null) {
                Status status = undeployService(serviceRef.getName());
                response.setStatus(status);
                response.setServiceRef(serviceRef);
            }
        }
        return response;
    }

    @Override
    public UndeployServicesResponse undeployServices(UndeployServicesRequest parameters) throws InvalidRequestFault, ServerRuntimeFault {

        UndeployServicesResponse response = getObjFactory().createUndeployServicesResponse();
        if (parameters != null) {
            UndeployServicesRequest.Services services = parameters.getServices();
            if (services != null) {
                ServicesStatus servicesStatus = getObjFactory().createServicesStatus();
                List<ServiceRef> servicesToUndeploy = services.getServiceRef();
                if (servicesToUndeploy != null) {
                    for (ServiceRef serviceRef : servicesToUndeploy) {
                        // undeployService turns errors into a FAILURE status, so one failed entry
                        // still leaves the others to be undeployed.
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

    /**
     * The single-argument form always removes the stored VSD file.
     */
    @Override
    public Status undeployService(String serviceName) {
        return undeployService(serviceName, true);
    }


    @Override
    public Status undeployService(String serviceName, boolean removeVsdFile) {

        Status status = getObjFactory().createStatus();
        // A null or empty name returns a status with no state or message set.
        if (StringUtils.isNotEmpty(serviceName)) {
            try {
                boolean isUndeployed = doUndeploy(serviceName, removeVsdFile);
                if (isUndeployed) {
                    status.setState(Status.State.SUCCESS);
                    status.setMessage(DEPLOY_LOG_RES.newMessage("0102.0013", new Object[]{serviceName}).getMessage());
                } else {
                    // A false result means clsConfig returned no service for the name, which gives
                    // a FAILURE status with no message.
                    status.setState(Status.State.FAILURE);
                }
            } catch (Exception e) {
                status.setState(Status.State.FAILURE);
                status.setMessage(ExceptionUtils.getRootCauseMessage(e));
            }
        }
        return status;
    }

    @Override
    public GetServicesResponse getServices(GetServicesRequest parameters) throws InvalidRequestFault, ServerRuntimeFault {

        GetServicesResponse response = getObjFactory().createGetServicesResponse();
        if (parameters != null) {
            GetServicesResponse.Services services = getObjFactory().createGetServicesResponseServices();
            // Lists every service that passes AllCloudStreamsVirtualServicesFilter, reporting only
            // each one's name and service key.
            Collection<PGService> allServices = getServices(new AllCloudStreamsVirtualServicesFilter());
            if (allServices != null) {
                for (PGService pgs : allServices) {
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
    public Collection<PGService> getServices(IServiceFilter criteria) {
        // Delegates filtering to clsConfig, so the result is whatever collection clsConfig.apply
        // returns.
        return clsConfig.apply(criteria);
    }

    /**
     * Collection keys are unregistered before clsConfig undeploys the service, so they are removed
     * even when clsConfig finds no service of that name. The result is true only when clsConfig
     * returns the undeployed service.
     */
    protected boolean doUndeploy(String svcName, boolean removeVsdFile) throws DeploymentException {

        deployLogger.info("0102.0014", svcName);
        unregisterCollectionKeys(svcName);
        PGService undeployedSvc = clsConfig.undeployService(svcName, removeVsdFile);
        return undeployedSvc != null;
    }

    /**
     * Sends one unregister request for each collection key recorded under the service name.
     */
    protected void unregisterCollectionKeys(String serviceName) {

        CollectionKeys keys = collKeysRegistry.getCollectionKeysForService(serviceName);
        for (CollectionKeyDetails nextDetails : keys.getCollectionKeys()) {
            UnregisterConnectorRequest req = unregRequestFromDetails(serviceName, nextDetails);
            collKeysRegistry.unregisterConnectorService(req);
        }
    }

    protected UnregisterConnectorRequest unregRequestFromDetails(String svcName, CollectionKeyDetails inDetails) {

        // Builds the request from the connector's service name and package, and leaves out the
        // collection key.
        return new UnregisterConnectorRequest(svcName,
                inDetails.getConnectorServiceName(), inDetails.getConnectorServicePackageName(), true);
    }

    /**
     * Builds one register request per recorded key. The HashSet drops requests that compare equal,
     * and a service with no keys gives an empty set.
     */
    protected HashSet<RegisterConnectorRequest> collectConnectorRegistrationInfo(String svcName) {

        CollectionKeys collKeys = collKeysRegistry.getCollectionKeysForService(svcName);
        HashSet<RegisterConnectorRequest> returnSet = new HashSet<RegisterConnectorRequest>();
        for (CollectionKeyDetails nextDetails : collKeys.getCollectionKeys()) {
            returnSet.add(regRequestFromDetails(svcName, nextDetails));
        }
        return returnSet;
    }

    protected RegisterConnectorRequest regRequestFromDetails(String svcName, CollectionKeyDetails inDetails) {

        // Unlike the unregister request, this one also carries the collection key, so the
        // registration can be restored exactly.
        return new RegisterConnectorRequest(svcName,
                inDetails.getConnectorServiceName(),
                inDetails.getCollectionKey(),
                inDetails.getConnectorServicePackageName());
    }

    protected void reregisterKeys(HashSet<RegisterConnectorRequest> inRequests) {

        // A null or empty set registers nothing.
        if (CollectionUtils.neitherNullNorEmpty(inRequests)) {
            for (RegisterConnectorRequest nextRequest : inRequests) {
                collKeysRegistry.registerConnectorService(nextRequest);
            }
        }
    }

    public void setServiceFactory(IServiceFactory svcFac) {
        // Must be set before any deploy that builds a service from XML.
        this.serviceFactory = svcFac;
    }

    public void setCollectionKeysRegistry(CollectionKeysRegistry registry) {
        // Must be set before any deploy or undeploy, because both read keys from this registry.
        this.collKeysRegistry = registry;
    }
}
