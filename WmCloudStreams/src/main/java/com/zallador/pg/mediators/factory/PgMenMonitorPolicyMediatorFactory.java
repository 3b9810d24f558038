/*
 * Builds, for a monitorAlert element, a policy mediator that holds the one monitor policy
 * PolicyConfigFactory reads from that element for the service named by the inherited _serviceName.
 * For any other element it logs a warning and returns null.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.pgmen.policy.config.PolicyConfigFactory;

import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

/**
 * The monitor policy of a definition's policy actions (see PolicyConfigFactory.createMonitorPolicy),
 * registered with its schedule by PgMenPolicyCreationHandler.
 */
public class PgMenMonitorPolicyMediatorFactory extends PgMenBaseMediatorFactory implements MediatorFactory {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PgMenMonitorPolicyMediatorFactory.class,
                                                                               PGLoggingResources.LoggingFacility.MEDIATORS);

    public static final String POLICY_MONITOR_NAME = "monitorAlert";

    public Mediator createSpecificMediator(OMElement elem, Properties props) {
        PgMenPolicyMediator pgmenMediator = null;
        // A null element, or one whose qualified name differs from getTagQName, gets no mediator
        // and only the 0070.0020 warning.
        if (elem != null && elem.getQName().equals(getTagQName())) {
            pgmenMediator = new PgMenPolicyMediator();
            pgmenMediator.addPolicyInfo(new PolicyConfigFactory(_serviceName).createMonitorPolicy(elem));
        } else {
            LOG_RES.logger().warn("0070.0020", new Object[] { elem });
        }
        // Null when the element did not match, so callers must allow for no mediator.
        return pgmenMediator;
    }

    @Override
    public String getLocalName() {
        return POLICY_MONITOR_NAME;
    }
}
