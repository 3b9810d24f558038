/*
 * Axis2 module lifecycle for the policy engine. init keeps the axis configuration and validates
 * its predefined phases, the policy hooks decline every assertion, and shutdown takes the policy
 * engine phases out again. shutdown relies on init having stored the configuration. When that
 * field is null nothing is removed, and the field is reset afterwards, so a repeated shutdown does
 * nothing.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ModuleUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.deployment.util.PhasesInfo;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Phase;
import org.apache.axis2.modules.Module;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;

public class PgMenModule implements Module {
    /**
     * Module name taken from ModuleUtils rather than fixed in this class.
     */
    public static final String MODULE_NAME = ModuleUtils.getPolicyEngineModuleName();

    protected AxisConfiguration             _axisConfig = null;
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PgMenModule.class, PGLoggingResources.LoggingFacility.MEN_RUNTIME);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    public void init(ConfigurationContext configurationContext, AxisModule axisModule) throws AxisFault {
        LOG_RES.logger().debug("0201.0001", new Date());
        
        _axisConfig = configurationContext.getAxisConfiguration();
        _axisConfig.validateSystemPredefinedPhases();
    }

    public void applyPolicy(Policy policy, AxisDescription axisDescription) throws AxisFault {
        // nothing to do
    }

    /**
     * Returns false for every assertion, so this module claims no policy assertions.
     */
    public boolean canSupportAssertion(Assertion assertion) {
        return false;
    }

    public void engageNotify(AxisDescription axisDescription) throws AxisFault {
        if (axisDescription instanceof AxisService) {
        }
    }

    /**
     * The four PhasesInfo lists each lose at most one matching phase. The four live flow phase
     * lists keep their phases but have those phases' handlers cleared.
     */
    public void shutdown(ConfigurationContext configurationContext) throws AxisFault {
        if (_axisConfig != null) {
            PhasesInfo  phases = _axisConfig.getPhasesInfo();

            removePgMenPhases(phases.getINPhases().iterator());
            removePgMenPhases(phases.getOUTPhases().iterator());
            removePgMenPhases(phases.getIN_FaultPhases().iterator());
            removePgMenPhases(phases.getOUT_FaultPhases().iterator());

            clearPgMenPhases(_axisConfig.getInFlowPhases());
            clearPgMenPhases(_axisConfig.getInFaultFlowPhases());
            clearPgMenPhases(_axisConfig.getOutFlowPhases());
            clearPgMenPhases(_axisConfig.getOutFaultFlowPhases());
        }

        // Reset so a later shutdown finds no configuration and skips the cleanup.
        _axisConfig = null;
    }

    /**
     * Matches phases by name against the policy engine phase set. The phase objects stay in the
     * list and only their handler lists are emptied.
     */
    private void clearPgMenPhases(List<Phase> phases) {
        Set<String> moduleNamesToCheck = ModuleUtils.getPolicyEnginePhases();

        for (Phase aPhase : phases) {
            if (moduleNamesToCheck.contains(aPhase.getName())) {
                aPhase.getHandlers().clear();
            }
        }
    }

    // removes the first policy engine phase found
    private void removePgMenPhases(Iterator<Phase> itPhases) {
        // A null iterator is ignored. Removal goes through the iterator, so the backing PhasesInfo
        // list itself shrinks.
        if (itPhases != null) {
            Set<String> moduleNamesToCheck = ModuleUtils.getPolicyEnginePhases();
            while (itPhases.hasNext()) {
                String phaseName = itPhases.next().getName();
                if (moduleNamesToCheck.contains(phaseName)) {
                    itPhases.remove();
                    break;
                }
            }
        }
    }
}
