/*
 * Builds a ServiceInvokeGateway for one service and gives it a PolicyEnforcer for each of that
 * service's policies that can reject a call. create validates the name, then collects the
 * rejecting policies with this class's loader set as the thread context class loader. SLA policies
 * go to the gateway's consumer enforcers and all others to its general enforcers, each enforcer
 * bound to the given collection key.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Responsible for creating ServiceInvokeGateways for a 
 * specified ISO service, registering any service-specific
 * policy enforcers with it.
 * 
 */
public abstract class ServiceInvokeGatewayFactory {

    protected static PGLoggingResources LOG_RES =
        new PGLoggingResources(ServiceInvokeGatewayFactory.class, PGLoggingResources.LoggingFacility.MEN);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    
    /**
     * Creates a ServiceInvokeGateway for the specified service, with Policy
     * Enforcers registered for any service-specific Policies that support
     * rejections. Clients may use this Gateway to determine whether
     * some activity should be rejected due to MEN Policy or not. 
     *
     * @param inSvcName The service whose associated Policies are to be checked.
     *                            
     */
    public static ServiceInvokeGateway create(String inSvcName, String inCollectionKey) {
        // A null or empty service name is logged as error 0202.0025 and rejected before any
        // gateway is built, with the same message text in the exception.
        if (CollectionUtils.eitherNullOrEmpty(inSvcName)) {
            Object[] params = new Object[] { inSvcName };
            LocalizedMessage msg = LOG_RES.newMessage("0202.0025", params);
            LOG_RES.logger().error("0202.0025", params);
            throw new IllegalArgumentException(msg.toString());
        }
        ServiceInvokeGateway returnGateway = new ServiceInvokeGateway(inSvcName);
        Set<ConditionalPolicyInfo> rejectingInfos = lookupRejectingPolicies(inSvcName);
        // The set is a HashSet, so enforcers are added in no defined order, and policies that are
        // equal to one another yield a single enforcer.
        for (ConditionalPolicyInfo nextInfo : rejectingInfos) {
            if (policyRequiresConsumer(nextInfo)) {
            	returnGateway.addEnforcerForConsumers(new PolicyEnforcer(nextInfo, inCollectionKey));
            } else {
                returnGateway.addEnforcer(new PolicyEnforcer(nextInfo, inCollectionKey));
            }
        }
        return returnGateway;
    }
    
    private static Set<ConditionalPolicyInfo> lookupRejectingPolicies(String inSvcName) {
        Set<ConditionalPolicyInfo> returnInfos = new HashSet<>();
        // The caller's context loader is saved so that the finally block can restore it even when
        // the policy lookup throws.
        ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader myLoader = ServiceInvokeGatewayFactory.class.getClassLoader();
            LOG_RES.logger().debug("0201.0028", new Object[] { myLoader });
            Thread.currentThread().setContextClassLoader(myLoader);
            returnInfos = lookupPoliciesDetails(inSvcName);
        } finally {
            LOG_RES.logger().debug("0201.0033", new Object[] { oldTccl });
            Thread.currentThread().setContextClassLoader(oldTccl);
        }
        return returnInfos;
    }
    
    private static Set<ConditionalPolicyInfo> lookupPoliciesDetails(String inSvcName) {
        HashSet<ConditionalPolicyInfo> returnInfos = new HashSet<>();
        List<IPolicyInfo> allPolicies = PgMenPolicyManager.inst().getPolicies(inSvcName);
        for (IPolicyInfo nextInfo : allPolicies) {
            if (policySupportsRejection(nextInfo)) {
                // This cast cannot fail because policySupportsRejection returns true only for
                // ConditionalPolicyInfo instances.
                returnInfos.add((ConditionalPolicyInfo)nextInfo);
            }
        }
        return returnInfos;
    }
    
    
    private static boolean policyRequiresConsumer(IPolicyInfo inInfo) {
    	// create registers policies that pass this test through addEnforcerForConsumers and every
    	// other rejecting policy through addEnforcer.
    	return inInfo instanceof SlaPolicyInfo;
    }
    
    private static boolean policySupportsRejection(IPolicyInfo inInfo){
        boolean rc = false;
        if (inInfo instanceof ConditionalPolicyInfo) {
            ConditionalPolicyInfo condInfo = (ConditionalPolicyInfo) inInfo;
            String rejectionCode = condInfo.getRejectionCode();
            // A policy counts as rejecting only when it is conditional and has a non-null,
            // non-empty rejection code, so a ConditionalPolicyInfo whose code is "" gets no
            // enforcer.
            rc = CollectionUtils.neitherNullNorEmpty(rejectionCode);
        }
        return rc;
    }
}
