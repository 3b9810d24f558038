/*
 * Runs when a service is created from its definition element and registers the service's policies
 * with the PgMen registry. handleCreate records the service key, finds the policy actions element
 * inside the definition, and has the mediatorProvider bean turn that element into a list mediator.
 * Each PgMenPolicyMediator in the list supplies scheduled policy infos. registerPolicy stamps each
 * one with the service name and key before registering it. It also registers a schedule when the
 * policy is service-scoped and aggregated.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.PGLoggingResources.LoggingFacility;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.List;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.ListMediator;

public class PgMenPolicyCreationHandler implements ICreationHandler {
    
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PgMenPolicyCreationHandler.class,
            LoggingFacility.MEDIATORS);
    protected static WmJournalLogger logger = LOG_RES.logger();
   

    @Override
    @SuppressWarnings("unused")
    public void handleCreate(OMElement vsdDefinition, PGService pgService) throws DeploymentException {
        String serviceName = pgService.getName();
        String serviceKey = null;
        OMAttribute serviceKeyAttr = vsdDefinition
            .getAttribute(PGServiceFactory.Q_SERVICE_KEY_ATTRIBUTE);
        // A missing key only logs a warning. Policies are still registered, but with a null
        // service key and no cs_service_key parameter.
        if (serviceKeyAttr == null) {
            logger.warn("0070.0023", serviceName);
        } else {
            serviceKey = serviceKeyAttr.getAttributeValue();
            
            pgService.addParameter("cs_service_key", serviceKey);
        }
        
        try {
            OMElement policiesElem = null;
            OMElement defnElem = vsdDefinition.getFirstChildWithName(PGServiceFactory.Q_DEFINITION_ELEMENT);
            if (defnElem != null) {
               // Both the definition element and its policy actions child are optional, and if
               // either is missing nothing is registered.
               policiesElem = defnElem.getFirstChildWithName(PgMenPolicyActionListMediatorFactory.POLICY_ACTIONS_LOCAL_NAME);
            }
            
            if (policiesElem != null) {
                // The provider must return a ListMediator for this element, otherwise the cast
                // fails and is reported through the catch below.
                ListMediator policyListMediator = (ListMediator)getMediatorProvider().getMediator(policiesElem);
                
                List<Mediator> medPolicies = policyListMediator.getList();
                
                List<ScheduledPolicyInfo> policyInfos = null;
                PgMenPolicyMediator pgmenPolicy = null;
                for (Mediator m : medPolicies) {
                    // Other mediator types in the list are skipped, and a null policy list from a
                    // PgMenPolicyMediator is ignored.
                    if (m instanceof PgMenPolicyMediator) {
                        pgmenPolicy = (PgMenPolicyMediator)m;
                        policyInfos = pgmenPolicy.getPolicyInfos();
                        if (policyInfos != null) {
                            for (ScheduledPolicyInfo nextSchedInfo : policyInfos) {
                                registerPolicy(serviceName, serviceKey, nextSchedInfo);
                            }
                        }
                    }
                }
                
            }
        } catch (Exception ex) {
            // Any failure, checked or unchecked, is rethrown as an IllegalStateException naming
            // the service. Policies registered before the failure are not undone here.
            throw new IllegalStateException("Failed to register policies for service " + serviceName, ex);
        }
        
    }
    
    protected void registerPolicy(String inSvcName, String inSvcKey, ScheduledPolicyInfo inSchedInfo) {
        IPolicyInfo policyInfo = inSchedInfo.getPolicyInfo();
        // The service name and key are set on the policy info before registration, so the registry
        // entry is tied to this service.
        policyInfo.setServiceName(inSvcName);
        policyInfo.setServiceKey(inSvcKey);
        PgMenFactory.getRegistry().registerPolicy(policyInfo);
        
        // ** If schedule for this policy then register scheduled action ***
        if (inSchedInfo.getPolicyInfo().getScope() == PolicyScope.Service &&
                inSchedInfo.isAggregatedEvent()) {
            Schedule sched = inSchedInfo.getSchedule();
            PgMenFactory.getRegistry().registerPolicyAction(policyInfo, sched);
        }
    }

    protected IMediatorProvider getMediatorProvider() {
        // The bean is looked up on every call rather than cached, so whichever mediatorProvider
        // ConfigUtil holds at that moment is used.
        return (IMediatorProvider) ConfigUtil.getInstance().getBean("mediatorProvider");
    }
}
