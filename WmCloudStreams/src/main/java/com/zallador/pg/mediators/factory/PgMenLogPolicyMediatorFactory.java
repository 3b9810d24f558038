/*
 * Creates a PgMenPolicyMediator holding one log policy for the logInvocation element.
 * createSpecificMediator builds a PolicyConfigFactory for the service name held by the base class
 * and checks the element's QName. That factory then turns the element into a ScheduledPolicyInfo,
 * which is added to the new mediator.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.pgmen.policy.config.PolicyConfigFactory;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;

import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

public class PgMenLogPolicyMediatorFactory extends PgMenBaseMediatorFactory implements MediatorFactory {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PgMenLogPolicyMediatorFactory.class,
                                                                               PGLoggingResources.LoggingFacility.MEDIATORS);

    protected final String BUNDLE_NAME = LOG_RES.bundleName();

    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    public static final String POLICY_LOG_NAME = "logInvocation";
    
    public Mediator createSpecificMediator(OMElement elem, Properties props) {
        
        // The factory is created before the tag check and uses _serviceName as it stands, which is
        // null unless setServiceName was called first.
        PolicyConfigFactory polFactory = new PolicyConfigFactory(_serviceName);
        PgMenPolicyMediator pgmenMediator = null;

        if (elem != null && elem.getQName().equals(getTagQName())) {
            pgmenMediator = new PgMenPolicyMediator();
            ScheduledPolicyInfo scheduledPolicyInfo = polFactory.createLogPolicy(elem);
            pgmenMediator.addPolicyInfo(scheduledPolicyInfo);
        } else {
            // A null or mismatched element is logged as a warning, and null is returned instead of
            // a mediator.
            LOG_RES.logger().warn("0070.0020", new Object[] { elem });
        }
        
        return pgmenMediator;
    }

    @Override
    public String getLocalName() {
        return POLICY_LOG_NAME;
    }

}
