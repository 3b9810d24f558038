package com.zallador.pg.integration.deployment;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.IServiceFactory;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Utility class to perform VS deployment/undeployment in PG.
 * 
 */
public class VirtualServiceDeployer {

    /** Localized log assist for this class */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(VirtualServiceDeployer.class,
	    PGLoggingResources.LoggingFacility.CORE);
    /** Convenience reference to current class; for use by sub-classes */
    protected static final Class<?> THIS_CLASS = VirtualServiceDeployer.class;

    /** PG configuration; set during initPgConfig call */
    protected PGConfiguration cfg;
    /**
     * Service that was un-deployed for the current deployment action, if any
     */
    private PGService undeployed;

    /** Virtual Service deploy success result string. Value is {@value}. */
    public static final String STATUS_PASS_CODE = "OK";
    /** Virtual Service deploy failure result string. Value is {@value}. */
    public static final String STATUS_FAIL_CODE = "FAILED";
    /**
     * Default message key for deployment success. Value is {@value}.
     */
    public static final String DEPLOY_PASS_MSG_KEY = "0030.0320";
    /**
     * Default message key for deployment failure. Value is {@value}.
     */
    public static final String DEPLOY_FAIL_MSG_KEY = "0030.0321";
    /**
     * Default message key for undeployment success. Value is {@value}.
     */
    public static final String UNDEPLOY_PASS_MSG_KEY = "0030.0322";
    /**
     * Default message key for undeployment failure. Value is {@value}.
     */
    public static final String UNDEPLOY_FAIL_MSG_KEY = "0030.0323";

    /**
     * Constructor for VirtualServiceDeployer.
     */
    public VirtualServiceDeployer() {
	super();
	// Called from the constructor so that cfg is set before use. undeploy, undeployIfNecessary and
	// the key lookup helpers read the field directly, without calling initPgConfig.
	initPgConfig();
    }

    /**
     * Handle the deployment activity on behalf of the provisioner service.
     * Incoming pre-conditions:
     * <ol>
     * <li>The desired service may already be deployed. If it is, then undeploy
     * it before deploying again (handled by this method, via
     * {@code undeployIfNecessary(String)}).
     * <li>The original deployment of the desired service may have failed. If
     * so, clean-up the failed deployment state before retrying (handled by this
     * method, via {@code cleanUpFailedServiceDeployment(String)}
     * <li>The original deployment of the desired service may have failed, and
     * the service may have previously been undeployed as part of this deploy
     * request. If so, then re-deploy (handled by this method, via
     * {@code redeployUndeployedIfNecessary()}).
     * </ol>
     * <p>
     * Output is the VirtualServiceDeployResponse describing the result of the
     * deployment.
     * 
     * @param inRequest
     *            - the VS deploy information
     * @return a VirtualServiceDeployResponse
     */
    public VirtualServiceDeployResponse deploy(VirtualServiceDeployInput inRequest) {
	if (inRequest == null) {
	    Object params[] = { "deploy", "VirtualServiceDeployInput" };
	    LOG_RES.logger().error("0030.0303", params);
	    LocalizedMessage msg = LOG_RES.newMessage("0030.0303", params);
	    throw new IllegalArgumentException(msg.getMessage());
	}

	VirtualServiceDeployResponse response = null;
	if (deployIsRequired(inRequest)) {
	    response = deploymentDetails(inRequest);
	}

	else {
	    Object params[] = { inRequest.getName(), inRequest.getDeployDate() };
	    LOG_RES.logger().info("0030.0364", params);
	    LocalizedMessage msg = LOG_RES.newMessage("0030.0364", params);
	    // A bypassed deployment is reported with the FAILED status code and message 0030.0364
	    // (name and deploy date), not with OK.
	    response = createResponse(inRequest, false, msg.getMessage());
	}

	return response;
    }

    /**
     * Deploy the requested service, cleaning up on deployment failure.
     * 
     * @param inRequest
     *            - the VS deploy information
     * @return the deployment response, with binding endpoints on success
     */
    private VirtualServiceDeployResponse deploymentDetails(VirtualServiceDeployInput inRequest) {
	VirtualServiceDeployResponse response = null;
	try {
	    if (LOG_RES.logger().isTraceEnabled()) {
		Object params[] = { inRequest.getName() };
		LOG_RES.logger().trace("0030.0307", params);
	    }
	    // Undeploying comes first because the configuration holds services by name. The old
	    // service is remembered in the undeployed field, so a DeploymentException from conversion
	    // or deployment can restore it in the catch below.
	    undeployIfNecessary(inRequest.getName());
	    PGService svc = convertToService(inRequest);
	    deployPgService(svc);
	    response = createResponse(inRequest);
	    // deployService sets the endpoint references on svc, so they can only be read after
	    // deployPgService returns. A null array becomes an empty list.
	    String eprs[] = svc.getEndpointReferences();
	    response.setBindingEndPoints(eprs == null ? Collections.<String> emptyList() : Arrays.asList(eprs));
	} catch (DeploymentException de) {
	    // The failure response is built first; then the half-deployed service is removed and the
	    // previous one redeployed. An IllegalArgumentException gets the same cleanup below and is
	    // then rethrown; other exception types skip this cleanup.
	    response = createResponse(inRequest, false, de.getLocalizedMessage());
	    cleanUpFailedServiceDeployment(inRequest.getName());
	} catch (IllegalArgumentException iae) {
	    cleanUpFailedServiceDeployment(inRequest.getName());
	    throw iae;
	} finally {
	    if (LOG_RES.logger().isTraceEnabled()) {
		// The placeholders stay when no response was built, which happens when an exception other
		// than DeploymentException escapes the try block.
		Object params[] = { "unknown", "unknown" };
		if (response != null) {
		    params[0] = response.getName();
		    params[1] = response.getStatusCode();
		}
		LOG_RES.logger().trace("0030.0308", params);
	    }
	}

	return response;
    }

    /**
     * Perform deployment using raw deployment information.
     * <p>
     * Pre- and post-deploy checks done in the request-based deploy method are
     * not done here.
     * 
     * @param inInfo
     *            - deployment information extracted from a PG service parameter
     */
    public void deploy(DeployedVsInfo inInfo) {
	if (inInfo == null) {
	    Object params[] = { "deploy", "DeployedVsInfo" };
	    LOG_RES.logger().error("0030.0303", params);
	    LocalizedMessage msg = LOG_RES.newMessage("0030.0303", params);
	    throw new IllegalArgumentException(msg.getMessage());
	}

	if (LOG_RES.logger().isTraceEnabled()) {
	    Object params[] = { inInfo.getServiceName() };
	    LOG_RES.logger().trace("0030.0310", params);
	}
	try {
	    // Same undeploy, deploy and cleanup sequence as deploymentDetails. Here a
	    // DeploymentException or IllegalArgumentException is rethrown to the caller after cleanup.
	    undeployIfNecessary(inInfo.getServiceName());
	    PGService svc = convertToService(inInfo);
	    deployPgService(svc);
	} catch (DeploymentException | IllegalArgumentException de) {
	    cleanUpFailedServiceDeployment(inInfo.getServiceName());
	    throw de;
	}
    }

    /**
     * Perform undeploy actions as a result of a VirtualServiceUndeployInput
     * notification. If the service cannot be undeployed (either because it is
     * not deployed, or because of an exception), an undeploy failure response
     * is returned.
     * 
     * @param inRequest
     *            - identifies the service to be undeployed and provides
     *            deployment/undeployment information
     * @return VirtualServiceUndeployResponse - the result of the undeploy
     *         operation
     */
    public VirtualServiceUndeployResponse undeploy(VirtualServiceUndeployInput inRequest) {
	VirtualServiceUndeployResponse response = null;
	String svcName = extractServiceName(inRequest);
	try {
	    if (LOG_RES.logger().isTraceEnabled()) {
		Object params[] = { inRequest.getName() };
		LOG_RES.logger().trace("0030.0311", params);
	    }
	    // Endpoints are captured before undeploying, because the configuration no longer has them
	    // afterwards. They may be null, and the success response then carries null binding
	    // endpoints.
	    List<String> oldEndpoints = lookupEndpoints(svcName);
	    // A false result covers both a service not found under svcName (including a null name from
	    // a failed key lookup) and an undeploy that returned no service. Both are reported as
	    // FAILED with message 0030.0305.
	    if (undeploy(svcName)) {
		response = createResponse(inRequest, oldEndpoints);
	    } else {
		LocalizedMessage msg = LOG_RES.newMessage("0030.0305", new Object[] { svcName });
		response = createResponse(inRequest, false, msg.getMessage());
	    }
	} catch (Exception e) {
	    // Any exception becomes a FAILED response carrying the exception's message. Undeploy
	    // errors are reported through the response, not thrown.
	    response = createResponse(inRequest, false, e.getLocalizedMessage());
	} finally {
	    if (LOG_RES.logger().isTraceEnabled()) {
		Object params[] = { "unknown", "unknown" };
		if (response != null) {
		    params[0] = response.getName();
		    params[1] = response.getStatusCode();
		}
		LOG_RES.logger().trace("0030.0312", params);
	    }
	}
	return response;
    }

    /**
     * Perform specified service undeployment.
     * 
     * @param inName
     *            - the name of the service to be undeployed
     * @return true, if undeploy succeeded; false, if service cannot be found
     *         deployed
     */
    public boolean undeploy(String inName) throws DeploymentException {
	boolean rc = false;
	PGService deployed = cfg.getPGService(inName);
	if (LOG_RES.logger().isTraceEnabled()) {
	    Object params[] = { inName, Boolean.toString(deployed != null) };
	    LOG_RES.logger().trace("0030.0313", params);
	}
	// When nothing is deployed under inName, the method returns false without calling
	// undeployService and logs 0030.0305 as an error.
	if (deployed != null) {
	    rc = undeployService(inName);
	    if (LOG_RES.logger().isTraceEnabled()) {
		Object params[] = { inName, rc };
		LOG_RES.logger().trace("0030.0314", params);
	    }
	} else {
	    LOG_RES.logger().error("0030.0305", new Object[] { inName });
	}
	return rc;
    }

    // -----------------------------------------------------------------------
    // Public packaging methods
    // -----------------------------------------------------------------------

    /**
     * Create a deployment response object that indicates deployment success,
     * with the default status message.
     * 
     * @param inInfo
     *            - the VS deployment information
     * @return a VirtualServiceDeployResponse
     */
    public VirtualServiceDeployResponse createResponse(VirtualServiceDeployInput inInfo) {
	return createResponse(inInfo, true, null);
    }

    /**
     * Create a deployment response object that indicates deployment
     * success/failure, with the default status message.
     * 
     * @param inInfo
     *            - the VS deployment information
     * @param inSucceed
     *            - deployment was successful
     * @return a VirtualServiceDeployResponse
     */
    public VirtualServiceDeployResponse createResponse(VirtualServiceDeployInput inInfo, boolean inSucceed) {
	return createResponse(inInfo, inSucceed, null);
    }

    /**
     * Create a deployment response object that indicates deployment
     * success/failure and description.
     * 
     * @param inInfo
     *            - the VS deployment information
     * @param inSucceed
     *            - deployment was successful
     * @param inMsg
     *            - response context message, supplied by client; may be null
     * @return a VirtualServiceDeployResponse
     */
    public VirtualServiceDeployResponse createResponse(VirtualServiceDeployInput inInfo, boolean inSucceed,
	    String inMsg) {
	VirtualServiceDeployResponse returnResp = new VirtualServiceDeployResponse();
	// With null input, the response comes back with no key, name, status code or message set.
	if (inInfo != null) {
	    returnResp.setKey(inInfo.getKey());
	    returnResp.setName(inInfo.getName());
	    returnResp.setTargetName(inInfo.getTargetName());
	    if (inSucceed) {
		returnResp.setStatusCode(STATUS_PASS_CODE);
		String statusMsg = deployStatusMessageOrGoodDefault(inInfo, inMsg);
		returnResp.setStatusMessage(statusMsg);
	    } else {
		returnResp.setStatusCode(STATUS_FAIL_CODE);
		String statusMsg = deployStatusMessageOrFailDefault(inInfo, inMsg);
		returnResp.setStatusMessage(statusMsg);
	    }
	}
	return returnResp;
    }

    /**
     * Retrieve the endpoint reference URLs for the named service.
     * 
     * @param serviceName
     *            - name of service to look up
     * @return endpoint array
     * @throws DeploymentException
     *             if the endpoints cannot be retrieved, including when the
     *             service has none
     */
    protected String[] getEndpoints(final String serviceName) {
	String[] eprs = null;
	try {
	    // When the configuration has no endpoints, lookupEndpoints returns null and the size call
	    // throws. That failure is reported below as 0030.0356, so a service with no endpoints
	    // fails deployment through deployService.
	    List<String> endpoints = lookupEndpoints(serviceName);
	    eprs = endpoints.toArray(new String[endpoints.size()]);
	} catch (Exception e) {
	    Object[] params = { serviceName, e.getClass().getName(), e.getLocalizedMessage() };
	    LOG_RES.logger().error("0030.0356", params);
	    // DeploymentException is unchecked, since this method throws it without declaring it.
	    throw new DeploymentException(THIS_CLASS, e, "0030.0356", params);
	}
	return eprs;
    }

    /**
     * Retrieve the list of endpoints for a service from the current PG
     * configuration.
     * 
     * @param inSvcName
     *            - service for which endpoints are being requested
     * @return list -- or null, if the configuration has none for the service.
     */
    private List<String> lookupEndpoints(String inSvcName) {
	// Reads the configuration from PolicyGateway on every call rather than using the cfg field.
	PGConfiguration cfg = PolicyGateway.getPGConfiguration();
	String epArray[] = cfg.getEndpointsForService(inSvcName);
	return epArray == null ? null : Arrays.asList(epArray);
    }

    /**
     * Return the supplied message, or the standard success message if none
     * was supplied.
     * 
     * @param inRequest
     *            - VirtualServiceDeployInput from caller
     * @param inMsg
     *            - response message, supplied by client; may be null
     * @return message content - caller's OR a default
     */
    private String deployStatusMessageOrGoodDefault(VirtualServiceDeployInput inRequest, String inMsg) {
	return ensureMessage(inMsg, DEPLOY_PASS_MSG_KEY, inRequest.getName());
    }

    /**
     * Return the supplied message, or the standard failure message if none
     * was supplied.
     * 
     * @param inRequest
     *            - VirtualServiceDeployInput from caller
     * @param inMsg
     *            - response message, supplied by client; may be null
     * @return message content - caller's OR a default
     */
    private String deployStatusMessageOrFailDefault(VirtualServiceDeployInput inRequest, String inMsg) {
	return ensureMessage(inMsg, DEPLOY_FAIL_MSG_KEY, inRequest.getName());
    }

    /**
     * Create an undeployment response object that indicates undeployment
     * success, with the default status message.
     * 
     * @param inInfo
     *            - VS undeployment information
     * @param inEndpoints
     *            - endpoint(s) of the service being undeployed
     * @return a VirtualServiceUndeployResponse
     */
    public VirtualServiceUndeployResponse createResponse(VirtualServiceUndeployInput inInfo, List<String> inEndpoints) {
	VirtualServiceUndeployResponse returnResponse = createResponse(inInfo, true, null);
	returnResponse.setBindingEndPoints(inEndpoints);
	return returnResponse;
    }

    /**
     * Create an undeployment response object that indicates undeployment
     * success/failure, and the Cs service key, with the default status
     * message.
     * 
     * @param inInfo
     *            - VS undeployment information
     * @param inSucceed
     *            - undeployment successful indicator
     * @return a VirtualServiceUndeployResponse
     */
    public VirtualServiceUndeployResponse createResponse(VirtualServiceUndeployInput inInfo, boolean inSucceed) {
	return createResponse(inInfo, inSucceed, null);
    }

    /**
     * Create an undeployment response object that indicates undeployment
     * success/failure, status message, and the Cs service key.
     * 
     * @param inRequest
     *            - VS undeployment information
     * @param inSucceed
     *            - undeployment successful indicator
     * @param inMsg
     *            - response message, supplied by client; may be null
     * @return a VirtualServiceUndeployResponse
     */
    public VirtualServiceUndeployResponse createResponse(VirtualServiceUndeployInput inRequest, boolean inSucceed,
	    String inMsg) {
	VirtualServiceUndeployResponse returnResp = new VirtualServiceUndeployResponse();
	// With null input, the response comes back with no key, name, status code or message set.
	if (inRequest != null) {
	    returnResp.setKey(inRequest.getKey());
	    returnResp.setName(inRequest.getName());
	    returnResp.setTargetName(inRequest.getTargetName());
	    if (inSucceed) {
		returnResp.setStatusCode(STATUS_PASS_CODE);
		String statusMsg = undeployStatusMessageOrGoodDefault(inRequest, inMsg);
		returnResp.setStatusMessage(statusMsg);
	    } else {
		returnResp.setStatusCode(STATUS_FAIL_CODE);
		String statusMsg = undeployStatusMessageOrFailDefault(inRequest, inMsg);
		returnResp.setStatusMessage(statusMsg);
	    }
	}
	return returnResp;
    }

    /**
     * Return the supplied message, or the standard undeploy success message if
     * none was supplied.
     * 
     * @param inRequest
     *            - VirtualServiceUndeployInput from caller
     * @param inMsg
     *            - response message, supplied by client; may be null
     * @return message content - caller's OR a default
     */
    private String undeployStatusMessageOrGoodDefault(VirtualServiceUndeployInput inRequest, String inMsg) {
	return ensureMessage(inMsg, UNDEPLOY_PASS_MSG_KEY, inRequest.getName());
    }

    /**
     * Return the supplied message, or the standard undeploy failure message if
     * none was supplied.
     * 
     * @param inRequest
     *            - VirtualServiceUndeployInput from caller
     * @param inMsg
     *            - response message, supplied by client; may be null
     * @return message content - caller's OR a default
     */
    private String undeployStatusMessageOrFailDefault(VirtualServiceUndeployInput inRequest, String inMsg) {
	return ensureMessage(inMsg, UNDEPLOY_FAIL_MSG_KEY, inRequest.getName());
    }

    // -----------------------------------------------------------------------
    // Protected helper methods
    // -----------------------------------------------------------------------

    /**
     * Lookup the PG configuration, and return it, setting it as instance
     * variable for later use, if not previously done.
     * 
     * @return PGConfiguration
     */
    protected PGConfiguration initPgConfig() {
	// The configuration is fetched once and then reused. A null result leaves cfg null, and the
	// lookup is retried on the next call.
	if (cfg == null) {
	    cfg = PolicyGateway.getPGConfiguration();
	}
	return cfg;
    }

    /**
     * Sub-classes may override this to decide if deployment should be
     * bypassed, based on deployment details.
     * 
     * @param inRequest
     *            - the virtual service deployment parameters
     * @return true if deployment should proceed; always true here
     */
    protected boolean deployIsRequired(VirtualServiceDeployInput inRequest) {
	// Always true here; subclasses override this to bypass deployment.
	return true;
    }

    /**
     * Undeploy the provided service, if it is deployed, remembering it so it
     * can be redeployed if the new deployment fails.
     * 
     * @param inName
     *            - the name of the desired service
     */
    protected void undeployIfNecessary(String inName) throws DeploymentException {
	// Records the service currently deployed under this name, or null if there is none, before
	// undeploying it. cleanUpFailedServiceDeployment relies on this field to put the old service
	// back, so it must be set before any step that can fail. The field is per-instance state, so
	// one instance carries one deployment sequence at a time.
	undeployed = cfg.getPGService(inName);
	if (undeployed != null) {
	    LOG_RES.logger().info("0030.0304", new Object[] { inName });
	    undeploy(inName);
	}
    }

    /**
     * Clean up the failed deployment state: undeploy the failed service and
     * redeploy the previously undeployed one, if any.
     * 
     * @param inSvcName
     *            - the failed service
     */
    private void cleanUpFailedServiceDeployment(String inSvcName) {
	LOG_RES.logger().info("0030.0362", new Object[] { inSvcName });
	// The order matters: the failed service must be removed before the previous one is redeployed
	// under the same name. If the failed service never reached the configuration, undeploy returns
	// false and logs 0030.0305 as an error, and cleanup still goes on.
	undeployWithoutException(inSvcName);
	redeployUndeployedIfNecessary();
    }

    /**
     * Attempt to undeploy the provided service, suppressing any exceptions that
     * arise.
     * 
     * @param inSvcName
     *            - service to be undeployed
     */
    private void undeployWithoutException(String inSvcName) {
	try {
	    undeploy(inSvcName);
	} catch (Exception e) {
	    Object params[] = { "undeployWithoutException", inSvcName, e.getClass().getName(), e.getLocalizedMessage() };
	    LOG_RES.logger().warn("0030.0363", params);
	}
    }

    /**
     * Redeploy the previously undeployed PG service, if any, suppressing any
     * exceptions that arise.
     */
    protected void redeployUndeployedIfNecessary() throws DeploymentException {
	// Exceptions from the redeploy are logged and swallowed despite the throws clause, so cleanup
	// never fails.
	if (undeployed != null) {
	    LOG_RES.logger().info("0030.0361", new Object[] { undeployed.getName() });
	    try {
		deployPgService(undeployed);
	    } catch (Exception e) {
		Object[] params = { "redeployUndeployedIfNecessary", undeployed.getName(), e.getClass().getName(),
			e.getLocalizedMessage() };
		LOG_RES.logger().warn("0030.0363", params);
	    }
	}
	// Cleared whether or not a service was redeployed, so a later failure cannot redeploy the same
	// service a second time.
	undeployed = null;
    }

    /**
     * Perform actual deployment, wrapping unexpected exceptions in a
     * DeploymentException.
     * 
     * @param inSvc
     *            - the service to be deployed.
     * @throws DeploymentException
     */
    protected void deployPgService(PGService inSvc) throws DeploymentException {
	try {
	    deployService(inSvc);
	} catch (DeploymentException de) {
	    // Rethrown unchanged so that an existing DeploymentException is not wrapped twice. Every
	    // other exception becomes a DeploymentException with key 0030.0306, which is the only type
	    // the deploy paths' catch blocks handle.
	    throw de;
	} catch (Exception e) {
	    Object params[] = { "deployPgService", e.getClass().getName(), e.getLocalizedMessage() };
	    LOG_RES.logger().error("0030.0306", params);
	    throw new DeploymentException(THIS_CLASS, "0030.0306", "deployPgService", e.getClass().getName(), e
		    .getLocalizedMessage());
	}
    }

    /**
     * Deploy the PG service instance into the configuration and set its
     * endpoint references. This can be over-ridden by sub-classes.
     * 
     * @param inSvc
     *            - the service to be deployed
     * @throws DeploymentException
     */
    protected void deployService(PGService inSvc) throws DeploymentException {
	// Repeats the lookup in case cfg was still null after construction.
	initPgConfig();
	cfg.deployService(inSvc);
	String eprs[] = getEndpoints(inSvc.getName());
	inSvc.setEndpointReferences(eprs);
    }

    /**
     * Perform actual undeployment.
     * 
     * @param inName
     *            - the name of the service
     * @return true, if undeployed; false, if undeploy was not done
     * @throws DeploymentException
     */
    protected boolean undeployService(String inName) throws DeploymentException {
	initPgConfig();
	PGService undeployedSvc = cfg.undeployService(inName);
	return undeployedSvc != null;
    }

    /**
     * Converts a DeployedVsInfo object to a PG Service instance.
     * 
     * @param inInfo
     *            - the DeployedVsInfo
     * @return PGService - the PG Service instance
     */
    protected PGService convertToService(DeployedVsInfo inInfo) {
	String vsdString = inInfo.getVsdString();
	// An empty VSD string raises IllegalArgumentException, which the deploy paths clean up after
	// and rethrow.
	if (eitherNullOrEmpty(vsdString)) {
	    Object[] params = { "convertToService", "VSD string" };
	    LOG_RES.logger().error("0030.0303", params);
	    LocalizedMessage msg = LOG_RES.newMessage("0030.0303", params);
	    throw new IllegalArgumentException(msg.getMessage());
	}
	return convertToService(vsdString, inInfo.getWsdlJarBytes());
    }

    /**
     * Converts a VirtualServiceDeployInput object to a PG Service instance.
     * 
     * @param inRequest
     *            - the deployed virtual service
     * @return PGService - the PG Service instance
     */
    protected PGService convertToService(VirtualServiceDeployInput inRequest) {
	String vsdString = inRequest.getVsdString();
	if (eitherNullOrEmpty(vsdString)) {
	    Object[] params = { "convertToService", "VSD string" };
	    LOG_RES.logger().error("0030.0303", params);
	    LocalizedMessage msg = LOG_RES.newMessage("0030.0303", params);
	    throw new IllegalArgumentException(msg.getMessage());
	}
	return convertToService(vsdString, inRequest.getWsdlBytes());
    }

    /**
     * Converts the parts of the VS to a PG Service instance, adding the WSDL
     * jar, if any.
     * 
     * @param inVsdString
     *            - the VSD string; may not be null or empty
     * @param inJarBytes
     *            - the WSDL jar; may be null
     * @return PGService - the PG Service instance
     */
    protected PGService convertToService(String inVsdString, byte[] inJarBytes) {
	PGService returnSvc = null;
	try {
	    returnSvc = getServiceFactory().createService(inVsdString);
	    // The jar bytes are copied so that later changes to the caller's array do not reach the
	    // service; null stays null.
	    returnSvc.setWsdlJarBytes(cloneBytes(inJarBytes));
	} catch (DeploymentException de) {
	    // An existing DeploymentException passes through. Other exceptions are wrapped with key
	    // 0030.0306, with the VSD string as an extra parameter.
	    throw de;
	} catch (Exception e) {
	    throw new DeploymentException(VirtualServiceDeployer.class, "0030.0306", "convertToService", e.getClass()
		    .getName(), e.getLocalizedMessage(), inVsdString);
	}
	return returnSvc;
    }

    /**
     * Obtain the PG Service factory from bean {@code pgServiceFactory}.
     * 
     * @return IServiceFactory - the service factory
     */
    protected IServiceFactory getServiceFactory() {
	return (IServiceFactory) ConfigUtil.getInstance().getBean("pgServiceFactory");
    }

    /**
     * Return a (distinct) copy of the provided byte array, or null, if the
     * input array is null.
     * 
     * @param inBytes
     *            - the array to copy; may be null
     * @return copy of input array, or null
     */
    private byte[] cloneBytes(byte[] inBytes) {
	byte[] returnBytes = null;
	if (inBytes != null) {
	    returnBytes = new byte[inBytes.length];
	    System.arraycopy(inBytes, 0, returnBytes, 0, inBytes.length);
	}
	return returnBytes;
    }

    /**
     * Get the PG service name from the parameters.
     * 
     * @param inRequest
     *            - the deployment input
     * @return String - the service name, or null if not found
     */
    protected String extractServiceName(VirtualServiceDeployInput inRequest) {
	return inRequest == null ? null : inRequest.getName();
    }

    /**
     * Get the PG service name from the parameters or key.
     * 
     * @param inRequest
     *            - the undeployment input
     * @return String - the service name, or null if not found
     */
    protected String extractServiceName(VirtualServiceUndeployInput inRequest) {
	String returnName = null;
	if (inRequest != null) {
	    returnName = inRequest.getName();
	    // When the request name is null or empty, the service is found by its key instead. The
	    // result is null if neither yields a name.
	    if (eitherNullOrEmpty(returnName)) {
		returnName = nameFromKey(inRequest.getKey());
	    }
	}
	return returnName;
    }

    /**
     * Find the deployed service with the provided VSD key. Lookup proceeds by
     * extracting the key from all deployed services, until a match is found.
     * This is a linear lookup.
     * 
     * @param inKey
     *            - the desired key
     * @return String - the matching name, or null if no match
     */
    protected String nameFromKey(String inKey) {
	String returnName = null;
	// A null or empty key returns null without scanning.
	if (neitherNullNorEmpty(inKey)) {
	    String[] svcNames = cfg.listPGServiceNames();
	    // Linear scan in the order listPGServiceNames returns; if several services share the key,
	    // the first one wins.
	    for (String nextName : svcNames) {
		String svcKey = lookupServiceKey(nextName);
		if (inKey.equals(svcKey)) {
		    returnName = nextName;
		    break;
		}
	    }
	}
	return returnName;
    }

    /**
     * Retrieve the VSD key of the named service, returning null if not found.
     * 
     * @param inName
     *            - name of desired service
     * @return String - the VSD key for that service, null if no such service
     */
    protected String lookupServiceKey(String inName) {
	String returnKey = null;
	PGService svc = cfg.getPGService(inName);
	if (svc != null) {
	    Object keyObj = svc.getParameter("cs_service_key");
	    // A missing or non-String cs_service_key parameter yields null, so that service never
	    // matches in nameFromKey.
	    returnKey = keyObj instanceof String ? (String) keyObj : null;
	}
	return returnKey;
    }

    /**
     * Asymmetric "nullity". Same as {@literal a != null && !a.isEmpty()}; name
     * for self-documentation.
     * 
     * @param inStr
     *            - the string to test
     * @return true if string is non-null and contains content
     */
    protected static boolean neitherNullNorEmpty(String inStr) {
	return CollectionUtils.neitherNullNorEmpty(inStr);
    }

    /**
     * Asymmetric "emptiness". Same as {@literal a == null || a.isEmpty()}; name
     * for self-documentation.
     * 
     * @param inStr
     *            - the string to test
     * @return true if string is null or contains no content
     */
    protected static boolean eitherNullOrEmpty(String inStr) {
	return CollectionUtils.eitherNullOrEmpty(inStr);
    }

    /**
     * If caller did not supply a response message to return, supply a default
     * one.
     * 
     * @param inCandidateMsg
     *            - caller's message, or null
     * @param inKey
     *            - message key, from which default message is derived
     * @param inName
     *            - default message parameter, pointing to the VS involved in
     *            the request
     * @return caller's message (if not null/empty), or derived default
     */
    private static String ensureMessage(String inCandidateMsg, String inKey, String inName) {
	String returnMsg = inCandidateMsg;
	// An empty caller message counts as missing, so the default keyed message is used, with inName
	// as its only parameter.
	if (eitherNullOrEmpty(returnMsg)) {
	    Object[] params = { inName };
	    returnMsg = LOG_RES.newMessage(inKey, params).getMessage();
	}
	return returnMsg;
    }
}
