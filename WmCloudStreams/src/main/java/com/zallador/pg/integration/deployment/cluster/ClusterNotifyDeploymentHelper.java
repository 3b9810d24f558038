package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.integration.deployment.ConsumerApplicationManager;
import com.zallador.pg.integration.deployment.RegisteredConsumerNamesDeployer;
import com.zallador.pg.integration.deployment.VirtualServiceDeployer;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

/**
 * ClusterNotifyDeploymentHelper contains the business logic for the actions on Policy Gateway artifact changes.
 */
public class ClusterNotifyDeploymentHelper {
    /**
     * Logging facility
     */
    static final PGLoggingResources LOG_RES = new PGLoggingResources(BaseClusterDeploymentHelper.class, PGLoggingResources.LoggingFacility.CORE);

    /**
     * Every path depends on this helper: it reports cluster membership, creates the deployer,
     * judges status codes and records the last-update times.
     */
    private BaseClusterDeploymentHelper helper;

    /**
     * Create the helper using a default BaseClusterDeploymentHelper
     */
    public ClusterNotifyDeploymentHelper() {
        helper = new BaseClusterDeploymentHelper();
    }

    /**
     * Create the helper using the specified BaseClusterDeploymentHelper
     *
     * @param helper the BaseClusterDeploymentHelper instance
     */
    public ClusterNotifyDeploymentHelper(BaseClusterDeploymentHelper helper) {
        // The helper is not checked for null. A null helper fails at inACluster, which is outside
        // the try, so the NullPointerException reaches the caller.
        this.helper = helper;
    }

    /**
     * Service for Deployment of a provider endpoint. This directs the deploy to a deployer chosen according to
     * whether this node is part of a cluster.
     *
     * @param inRequest the deployment request
     * @return the deployment response
     */
    public VirtualServiceDeployResponse deploy(VirtualServiceDeployInput inRequest) {
        VirtualServiceDeployResponse response = null;
        // The null check sits before the try, so the IllegalArgumentException reaches the caller
        // instead of being logged and turned into a null return.
        if (inRequest == null) {
            Object[] params = { "deploy" };
            logger().error("0010.0301", params); //$NON-NLS-1$
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params); //$NON-NLS-1$
            throw new IllegalArgumentException(msg.getMessage());
        }
        // Cluster membership is read once and passed down, so the flag in the trace message always
        // matches the deployer actually chosen, even if membership changes during the call.
        boolean clustered = helper.inACluster();
        // The guard avoids building the parameter array when tracing is off.
        if (logger().isTraceEnabled()) {
            Object[] params = { "deploy", inRequest.getName(), Boolean.toString(clustered) };
            logger().trace("0010.0305", params); //$NON-NLS-1$
        }
        try {
            // This resolves to the protected two-argument overload by its parameter types; it does
            // not call this method again.
            response = deploy(inRequest, clustered);
        }
        catch (Exception e) {
            Object[] params = { "deploy", e.getClass().getName(), e.getLocalizedMessage() }; //$NON-NLS-1$
            logger().fatal("0010.0139", params, e); //$NON-NLS-1$
        }
        return response;
    }

    /**
     * Service for Undeployment of a provider endpoint. This directs the undeploy to a deployer chosen according to
     * whether this node is part of a cluster.
     *
     * @param inRequest the undeployment request
     * @return the undeployment response
     */
    public VirtualServiceUndeployResponse undeploy(VirtualServiceUndeployInput inRequest) {
        VirtualServiceUndeployResponse response = null;
        if (inRequest == null) {
            Object[] params = { "undeploy" };
            logger().error("0010.0301", params); //$NON-NLS-1$
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params); //$NON-NLS-1$
            throw new IllegalArgumentException(msg.getMessage());
        }
        boolean clustered = helper.inACluster();
        // Undeploy checks the debug level rather than trace before building its parameters.
        if (logger().isDebugEnabled()) {
            Object[] params = { "undeploy", inRequest.getName(), Boolean.toString(clustered) };
            logger().debug("0010.0305", params); //$NON-NLS-1$
        }
        try {
            // This resolves to the protected overload with the same name and an extra boolean.
            response = undeploy(inRequest, clustered);
        }
        catch (Exception e) {
            Object[] params = { "undeploy", e.getClass().getName(), e.getLocalizedMessage() }; //$NON-NLS-1$
            logger().fatal("0010.0139", params, e); //$NON-NLS-1$
        }
        return response;
    }

    /**
     * Service for Updating of a consumer app. This directs the update to a ClusteredConsumerManager instance when
     * in a cluster, else to a standard ConsumerApplicationManager.
     *
     * @param inRequest the update consumer application request
     * @return the update consumer application response
     */
    public ConsumerApplicationUpdateResponse update(ConsumerApplicationUpdateInput inRequest) {
        ConsumerApplicationUpdateResponse response = null;
        if (inRequest == null) {
            Object[] params = { "update" };
            logger().error("0010.0301", params); //$NON-NLS-1$
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params); //$NON-NLS-1$
            throw new IllegalArgumentException(msg.getMessage());
        }
        boolean clustered = helper.inACluster();
        if (logger().isTraceEnabled()) {
            Object[] params = { "update", inRequest.getName(), Boolean.toString(clustered) };  //$NON-NLS-1$
            logger().trace("0010.0304", params); //$NON-NLS-1$
        }
        try {
            // This resolves to the consumer-application overload with the cluster flag, chosen by
            // the input type.
            response = update(inRequest, clustered);
        }
        catch (Exception e) {
            Object[] params = { "update", e.getClass().getName(), e.getLocalizedMessage() };  //$NON-NLS-1$
            logger().fatal("0010.0139", params, e); //$NON-NLS-1$
        }
        return response;
    }

    /**
     * Service for Removal of a consumer app. This directs the removal to a ClusteredConsumerManager instance when
     * in a cluster, else to a standard ConsumerApplicationManager.
     */
    public ConsumerApplicationRemoveResponse remove(ConsumerApplicationRemoveInput inRequest) {
        ConsumerApplicationRemoveResponse response = null;
        if (inRequest == null) {
            Object[] params = { "remove" };
            logger().error("0010.0301", params); //$NON-NLS-1$
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params); //$NON-NLS-1$
            throw new IllegalArgumentException(msg.getMessage());
        }
        boolean clustered = helper.inACluster();
        if (logger().isTraceEnabled()) {
            Object[] params = { "remove", inRequest.getName(), Boolean.toString(clustered) };  //$NON-NLS-1$
            logger().trace("0010.0304", params); //$NON-NLS-1$
        }
        try {
            // This resolves to the consumer-application remove overload with the cluster flag.
            response = remove(inRequest, clustered);
        }
        catch (Exception e) {
            Object[] params = { "remove", e.getClass().getName(), e.getLocalizedMessage() };  //$NON-NLS-1$
            logger().fatal("0010.0139", params, e); //$NON-NLS-1$
        }
        return response;
    }

    /**
     * Service for update of the set of consumer application names for a virtual service. This uses a
     * ClusteredRegisteredConsumerNamesDeployer instance when in a cluster, else a standard
     * RegisteredConsumerNamesDeployer.
     *
     * @param request the update request
     * @return the update response
     */
    public RegisteredConsumerNamesUpdateResponse update(RegisteredConsumerNamesUpdateInput request) {
        RegisteredConsumerNamesUpdateResponse response = null;
        if (request == null) {
            Object[] params = { "update" };
            logger().error("0010.0301", params); //$NON-NLS-1$
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params); //$NON-NLS-1$
            throw new IllegalArgumentException(msg.getMessage());
        }
        boolean clustered = helper.inACluster();
        if (logger().isTraceEnabled()) {
            Object[] params = { "update", request.getServiceName(), Boolean.toString(clustered) };  //$NON-NLS-1$
            logger().trace("0010.0314", params); //$NON-NLS-1$
        }
        try {
            // This resolves to the registered-names overload, chosen by the
            // RegisteredConsumerNamesUpdateInput type.
            response = update(request, clustered);
        }
        catch (Exception e) {
            Object[] params = { "update", e.getClass().getName(), e.getLocalizedMessage() };  //$NON-NLS-1$
            logger().fatal("0010.0139", params, e); //$NON-NLS-1$
        }
        return response;
    }

    /**
     * Service for removal of the set of consumer application names for a virtual service. This uses a
     * ClusteredRegisteredConsumerNamesDeployer instance when in a cluster, else a standard
     * RegisteredConsumerNamesDeployer.
     */
    public RegisteredConsumerNamesRemoveResponse remove(RegisteredConsumerNamesRemoveInput inRequest) {
        RegisteredConsumerNamesRemoveResponse response = null;
        if (inRequest == null) {
            Object[] params = { "remove" };
            logger().error("0010.0301", params); //$NON-NLS-1$
            LocalizedMessage msg = LOG_RES.newMessage("0010.0301", params); //$NON-NLS-1$
            throw new IllegalArgumentException(msg.getMessage());
        }
        boolean clustered = helper.inACluster();
        if (logger().isTraceEnabled()) {
            Object[] params = { "remove", inRequest.getServiceName(), Boolean.toString(clustered) };  //$NON-NLS-1$
            logger().trace("0010.0314", params); //$NON-NLS-1$
        }
        try {
            // This resolves to the registered-names remove overload, chosen by the input type.
            response = remove(inRequest, clustered);
        }
        catch (Exception e) {
            Object[] params = { "remove", e.getClass().getName(), e.getLocalizedMessage() };  //$NON-NLS-1$
            logger().fatal("0010.0139", params, e); //$NON-NLS-1$
        }
        return response;
    }

    /**
     * Encapsulate the "deploy" via the VirtualServiceDeployer
     *
     * @param inRequest   the VirtualServiceDeployInput
     * @param inCacheFlag if set use custom cluster deployer, else do standard deployer
     * @return the response from the deployer
     */
    protected VirtualServiceDeployResponse deploy(VirtualServiceDeployInput inRequest, boolean inCacheFlag) {
        VirtualServiceDeployResponse response = null;
        Object[] params = { inRequest.getName(), inCacheFlag };
        logger().info("0010.0033", params); //$NON-NLS-1$
        // The cluster flag is handed to the helper's factory; when it is true, the cluster-aware
        // deployer is used.
        VirtualServiceDeployer deployer = helper.createDeployer(inCacheFlag);
        response = exerciseDeployer(inRequest, deployer);
        // The array is reused for the completion message: the service name and the number of
        // binding endpoints in the response.
        params = new Object[] { inRequest.getName(), response.getBindingEndPoints().size() };
        logger().info("0010.0036", params); //$NON-NLS-1$
        // The provider timestamp only advances when helper.goodStatus accepts the response's
        // status code, so a rejected deploy leaves it unchanged.
        if (goodDeploy(response))
            helper.updateLastServiceUpdateTime(); // indicate provider update
        return response;
    }

    /**
     * Encapsulate the "undeploy" via the VirtualServiceDeployer
     *
     * @param inRequest   the VirtualServiceUndeployInput
     * @param inCacheFlag if set use custom cluster deployer, else do standard deployer
     * @return the response from the deployer
     */
    protected VirtualServiceUndeployResponse undeploy(VirtualServiceUndeployInput inRequest, boolean inCacheFlag) {
        VirtualServiceUndeployResponse response = null;
        Object[] params = { inRequest.getName(), inCacheFlag };
        logger().info("0010.0033", params); //$NON-NLS-1$
        VirtualServiceDeployer deployer = helper.createDeployer(inCacheFlag);
        response = exerciseUndeployer(inRequest, deployer);
        // The array is reused for the completion message: the service name and the number of
        // binding endpoints left in the response.
        params = new Object[] { inRequest.getName(), response.getBindingEndPoints().size() };
        logger().info("0010.0331", params); //$NON-NLS-1$
        // Undeploy counts as a provider update too and advances the same timestamp as deploy.
        if (goodUndeploy(response))
            helper.updateLastServiceUpdateTime(); // indicate provider update
        return response;
    }

    /**
     * Convenience to determine if the deploy was "good" by examining the status code in the response against the
     * defined good status codes
     *
     * @param inResponse the response
     * @return true if good status
     */
    protected boolean goodDeploy(VirtualServiceDeployResponse inResponse) {
        // A null response is passed on as a null status, so the helper alone decides whether null
        // counts as good.
        String status = inResponse == null ? null : inResponse.getStatusCode();
        return helper.goodStatus(status);
    }

    /**
     * Convenience to determine if the undeploy was "good" by examining the status code in the response against the
     * defined good status codes
     *
     * @param inResponse the response
     * @return true if good status
     */
    protected boolean goodUndeploy(VirtualServiceUndeployResponse inResponse) {
        // A null response is passed on as a null status for the helper to judge.
        String status = inResponse == null ? null : inResponse.getStatusCode();
        return helper.goodStatus(status);
    }

    /**
     * General helper to exercise the deployer's deploy method. It captures any Throwable
     * in order to log it (0010.0078) and so a generic response can be created
     *
     * @param inRequest  the request
     * @param inDeployer the deployer
     * @return the VirtualServiceDeployResponse
     */
    VirtualServiceDeployResponse exerciseDeployer(VirtualServiceDeployInput inRequest, VirtualServiceDeployer inDeployer) {
        VirtualServiceDeployResponse response = null;
        try {
            response = inDeployer.deploy(inRequest);
        }
        catch (Throwable t) {
            Object[] params = { "exerciseDeployer", t.getClass().getName(), t.getLocalizedMessage() }; //$NON-NLS-1$
            logger().fatal("0010.0078", params, t); //$NON-NLS-1$
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params); //$NON-NLS-1$
            response = inDeployer.createResponse(inRequest, false, msg.getMessage());
        }
        return response;
    }

    /**
     * General helper to exercise the deployer's undeploy method. It captures any Throwable
     * in order to log it (0010.0078) and so a generic response can be created
     *
     * @param inRequest  the request
     * @param inDeployer the deployer
     * @return the VirtualServiceUndeployResponse
     */
    VirtualServiceUndeployResponse exerciseUndeployer(VirtualServiceUndeployInput inRequest, VirtualServiceDeployer inDeployer) {
        VirtualServiceUndeployResponse response = null;
        try {
            response = inDeployer.undeploy(inRequest);
        }
        catch (Throwable t) {
            Object[] params = { "exerciseUndeployer", t.getClass().getName(), t.getLocalizedMessage() }; //$NON-NLS-1$
            logger().fatal("0010.0078", params, t); //$NON-NLS-1$
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params); //$NON-NLS-1$
            response = inDeployer.createResponse(inRequest, false, msg.getMessage());
        }
        return response;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //  Consumer handling
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Encapsulate the "update" of the ConsumerApplication
     *
     * @param inRequest   the ConsumerApplicationUpdateInput
     * @param inCacheFlag if set use custom cluster consumer manager, else do standard
     * @return the response from the consumer manager
     */
    protected ConsumerApplicationUpdateResponse update(ConsumerApplicationUpdateInput inRequest, boolean inCacheFlag) {
        ConsumerApplicationUpdateResponse response = null;
        logger().info("0010.0306", inRequest.getName()); //$NON-NLS-1$
        // A new manager is created on every call, so no state carries over between requests.
        ConsumerApplicationManager mgr = createConsumerManager(inCacheFlag);
        response = exerciseUpdater(inRequest, mgr);
        Object[] params = { inRequest.getName(), response.getStatusCode() };
        logger().info("0010.0307", params); //$NON-NLS-1$
        if (goodUpdate(response))
            helper.updateLastConsumerUpdateTime(); // indicate consumer update
        return response;
    }

    /**
     * Encapsulate the "remove" of the ConsumerApplication
     *
     * @param inRequest   the ConsumerApplicationRemoveInput
     * @param inCacheFlag if set use custom cluster consumer manager, else do standard
     * @return the response from the consumer manager
     */
    protected ConsumerApplicationRemoveResponse remove(ConsumerApplicationRemoveInput inRequest, boolean inCacheFlag) {
        ConsumerApplicationRemoveResponse response = null;
        logger().info("0010.0339", inRequest.getName()); //$NON-NLS-1$
        ConsumerApplicationManager mgr = createConsumerManager(inCacheFlag);
        response = exerciseRemover(inRequest, mgr);
        Object[] params = { inRequest.getName(), response.getStatusCode() };
        logger().info("0010.0338", params); //$NON-NLS-1$
        if (goodRemove(response))
            helper.updateLastConsumerUpdateTime(); // indicate consumer update
        return response;
    }

    /**
     * Create the appropriate ConsumerManager instance
     *
     * @param inCacheFlag if set use custom cluster consumer manager, else do standard
     * @return the appropriate ConsumerManager
     */
    ConsumerApplicationManager createConsumerManager(boolean inCacheFlag) {
        // ClusteredConsumerManager is used as a ConsumerApplicationManager, and it is chosen only
        // when the cluster flag is true.
        return inCacheFlag ? new ClusteredConsumerManager() : new ConsumerApplicationManager();
    }

    /**
     * General helper to exercise the ConsumerManager's update method. It captures any Throwable
     * in order to log it (0010.0078) and so a generic response can be created
     *
     * @param inRequest  the request
     * @param inManager the ConsumerManager
     * @return the ConsumerApplicationUpdateResponse
     */
    ConsumerApplicationUpdateResponse exerciseUpdater(ConsumerApplicationUpdateInput inRequest, ConsumerApplicationManager inManager) {
        ConsumerApplicationUpdateResponse response = null;
        try {
            response = inManager.update(inRequest);
        }
        catch (Throwable t) {
            Object[] params = { "exerciseManager", t.getClass().getName(), t.getLocalizedMessage() }; //$NON-NLS-1$
            logger().fatal("0010.0078", params, t); //$NON-NLS-1$
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params); //$NON-NLS-1$
            response = inManager.createResponse(inRequest, false, msg.getMessage());
        }
        return response;
    }

    /**
     * General helper to exercise the ConsumerManager's remove method. It captures any Throwable
     * in order to log it (0010.0078) and so a generic response can be created
     *
     * @param inRequest  the request
     * @param inManager the ConsumerManager
     * @return the ConsumerApplicationRemoveResponse
     */
    ConsumerApplicationRemoveResponse exerciseRemover(ConsumerApplicationRemoveInput inRequest, ConsumerApplicationManager inManager) {
        ConsumerApplicationRemoveResponse response = null;
        try {
            response = inManager.remove(inRequest);
        }
        catch (Throwable t) {
            Object[] params = { "exerciseRemover", t.getClass().getName(), t.getLocalizedMessage() }; //$NON-NLS-1$
            logger().fatal("0010.0078", params, t); //$NON-NLS-1$
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params); //$NON-NLS-1$
            response = inManager.createResponse(inRequest, false, msg.getMessage());
        }
        return response;
    }

    /**
     * Convenience to determine if the ConsumerManager's update was "good" by examining the status code in the
     * response against the defined good status codes
     *
     * @param inResponse the response
     * @return true if good status
     */
    protected boolean goodUpdate(ConsumerApplicationUpdateResponse inResponse) {
        // A null response is passed on as a null status for the helper to judge.
        String status = inResponse == null ? null : inResponse.getStatusCode();
        return helper.goodStatus(status);
    }

    /**
     * Convenience to determine if the ConsumerManager's remove was "good" by examining the status code in the
     * response against the defined good status codes
     *
     * @param inResponse the response
     * @return true if good status
     */
    protected boolean goodRemove(ConsumerApplicationRemoveResponse inResponse) {
        String status = inResponse == null ? null : inResponse.getStatusCode();
        return helper.goodStatus(status);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //  Registered consumer names handling
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Encapsulate the "update" of the registered consumer names for a virtual service
     *
     * @param request    the RegisteredConsumerNamesUpdateInput
     * @param cacheFlag if set use custom cluster deployer, else do standard
     * @return the response from the deployer
     */
    protected RegisteredConsumerNamesUpdateResponse update(RegisteredConsumerNamesUpdateInput request, boolean cacheFlag) {
        RegisteredConsumerNamesUpdateResponse response = null;
        // Update and removal log the same message ids, 0010.0315 and 0010.0334, and both are keyed
        // by the service name.
        logger().info("0010.0315", request.getServiceName()); //$NON-NLS-1$
        RegisteredConsumerNamesDeployer deployer = createConsumerNamesDeployer(cacheFlag);
        response = exerciseUpdater(request, deployer);
        Object[] params = { request.getServiceName(), response.getStatusCode() };
        logger().info("0010.0334", params); //$NON-NLS-1$
        if (goodUpdate(response))
            helper.updateLastRegisteredConsumerNamesUpdateTime();
        return response;
    }

    /**
     * Encapsulate the "removal" of the registered consumer names for a virtual service
     *
     * @param request    the RegisteredConsumerNamesRemoveInput
     * @param cacheFlag if set use custom cluster deployer, else do standard
     * @return the response from the deployer
     */
    protected RegisteredConsumerNamesRemoveResponse remove(RegisteredConsumerNamesRemoveInput request, boolean cacheFlag) {
        RegisteredConsumerNamesRemoveResponse response = null;
        logger().info("0010.0315", request.getServiceName()); //$NON-NLS-1$
        RegisteredConsumerNamesDeployer deployer = createConsumerNamesDeployer(cacheFlag);
        response = exerciseRemover(request, deployer);
        Object[] params = { request.getServiceName(), response.getStatusCode() };
        logger().info("0010.0334", params); //$NON-NLS-1$
        if (goodRemove(response))
            helper.updateLastRegisteredConsumerNamesUpdateTime();
        return response;
    }

    /**
     * Create the appropriate RegisteredConsumerNamesDeployer instance
     *
     * @param cacheFlag if set use custom cluster deployer, else do standard
     * @return the appropriate RegisteredConsumerNamesDeployer instance
     */
    RegisteredConsumerNamesDeployer createConsumerNamesDeployer(boolean cacheFlag) {
        // A new deployer is created on every call; it is the clustered variant only when the flag
        // is true.
        return cacheFlag ? new ClusteredRegisteredConsumerNamesDeployer() : new RegisteredConsumerNamesDeployer();
    }

    /**
     * General helper to exercise the RegisteredConsumerNamesDeployer's update method. It captures any Throwable
     * in order to log it (0010.0078) and so a generic response can be created
     *
     * @param request  the request
     * @param deployer the RegisteredConsumerNamesDeployer
     * @return the RegisteredConsumerNamesUpdateResponse
     */
    RegisteredConsumerNamesUpdateResponse exerciseUpdater(RegisteredConsumerNamesUpdateInput request, RegisteredConsumerNamesDeployer deployer) {
        RegisteredConsumerNamesUpdateResponse response = null;
        try {
            response = deployer.update(request);
        }
        catch (Throwable t) {
            Object[] params = { "exerciseManager", t.getClass().getName(), t.getLocalizedMessage() }; //$NON-NLS-1$
            logger().fatal("0010.0078", params, t); //$NON-NLS-1$
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params); //$NON-NLS-1$
            response = deployer.createResponse(request, false, msg.getMessage());
        }
        return response;
    }

    /**
     * General helper to exercise the RegisteredConsumerNamesDeployer's remove method. It captures any Throwable
     * in order to log it (0010.0078) and so a generic response can be created
     *
     * @param request  the request
     * @param deployer the RegisteredConsumerNamesDeployer
     * @return the RegisteredConsumerNamesRemoveResponse
     */
    RegisteredConsumerNamesRemoveResponse exerciseRemover(RegisteredConsumerNamesRemoveInput request, RegisteredConsumerNamesDeployer deployer) {
        RegisteredConsumerNamesRemoveResponse response = null;
        try {
            response = deployer.remove(request);
        }
        catch (Throwable t) {
            Object[] params = { "exerciseRemover", t.getClass().getName(), t.getLocalizedMessage() }; //$NON-NLS-1$
            logger().fatal("0010.0078", params, t); //$NON-NLS-1$
            LocalizedMessage msg = LOG_RES.newMessage("0010.0078", params); //$NON-NLS-1$
            response = deployer.createResponse(request, false, msg.getMessage());
        }
        return response;
    }

    /**
     * Convenience to determine if the RegisteredConsumerNamesDeployer's update was "good" by examining the status code
     * in the response against the defined good status codes
     *
     * @param response the response
     * @return true if good status
     */
    protected boolean goodUpdate(RegisteredConsumerNamesUpdateResponse response) {
        // A null response is passed on as a null status for the helper to judge.
        String status = response == null ? null : response.getStatusCode();
        return helper.goodStatus(status);
    }

    /**
     * Convenience to determine if the RegisteredConsumerNamesDeployer's remove was "good" by examining the status code
     * in the response against the defined good status codes
     *
     * @param response the response
     * @return true if good status
     */
    protected boolean goodRemove(RegisteredConsumerNamesRemoveResponse response) {
        String status = response == null ? null : response.getStatusCode();
        return helper.goodStatus(status);
    }

    /**
     * Get the logger to use
     *
     * @return the logger
     */
    WmJournalLogger logger() {
        // The logger comes from BaseClusterDeploymentHelper.LOG_RES, while the exception texts are
        // built with this class's LOG_RES, which is also created for
        // BaseClusterDeploymentHelper.class.
        return BaseClusterDeploymentHelper.LOG_RES.logger();
    }

}
