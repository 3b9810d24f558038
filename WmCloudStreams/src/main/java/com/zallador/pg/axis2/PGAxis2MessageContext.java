package com.zallador.pg.axis2;

import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.PGService;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.axis2.context.MessageContext;
import org.apache.synapse.config.xml.OMElementUtils;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.MediatorFaultHandler;
import org.jaxen.JaxenException;
import org.jaxen.SimpleVariableContext;

/**
 * Synapse message context that pushes the PG fault sequence and resolves
 * entries not found by the standard lookup from the resources of the PGService.
 */
public class PGAxis2MessageContext extends Axis2MessageContext {
	
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources  (
			PGAxis2MessageContext.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected static WmJournalLogger logger = LOG_RES.logger();
	
	/**
	 * Stays null if the expression fails to compile, and the resource fallback in getEntry is then
	 * skipped.
	 */
	AXIOMXPath sourceXPath;

    public PGAxis2MessageContext(MessageContext axisMsgCtx,
                                 PGConfiguration pgCfg, PGSynapseEnvironment synEnv) {
        super(axisMsgCtx, pgCfg, synEnv);
        try {
            // Selects the child of a resources element whose id attribute equals the variable
            // syn:key, which is bound again on every lookup.
            this.sourceXPath  = new AXIOMXPath("//syn:resources/*[@id=$syn:key]");
        } catch (Exception e) {
        	logger.error("0050.0020", e);
        }
        // We need to push our PG's fault sequence as the first (outer-most entry)
        this.pushFaultHandler(new MediatorFaultHandler(pgCfg.getFaultSequence()));
    }
    
    /**
     * A replacement expression can still reference $syn:key, since getEntry binds it before each
     * evaluation.
     */
    public void setSelectionXPath (String path) throws JaxenException {
        sourceXPath  = new AXIOMXPath(path);
    }

	@Override
	public Object getEntry(String key) {
		Object obj = super.getEntry(key); // try the standard (1st try)
		// The PGService resources are searched only when the standard lookup returns null.
		if (obj == null) {
			PGService pgSvc = (PGService) this.getProperty("PGService");
			if (pgSvc != null) {
				// do the XPath query ourselves, on the resources of the PGService
				org.apache.axiom.om.OMElement resources = pgSvc.getResources();
				if (resources != null) {
					try {
						if (sourceXPath != null) {
							SimpleVariableContext spCtx = new SimpleVariableContext();
							spCtx.setVariableValue("http://ws.apache.org/ns/synapse", "key", key);
							sourceXPath.setVariableContext(spCtx);
							OMElementUtils.addNameSpaces(sourceXPath, resources, null);
							sourceXPath.addNamespace("syn", "http://ws.apache.org/ns/synapse");
							Object selectedEl = sourceXPath.selectSingleNode(resources);
							if (selectedEl != null) {
								logger.info("0050.0021", key);
				                // The result is the first child element of the matched resource,
				                // or null if it has none.
				                obj = ((OMElement) selectedEl).getFirstElement();
							}
						}
					} catch (Exception e) {
			        	// XPath and cast failures are logged and the lookup returns null.
			        	logger.error("0050.0022", key, e);
					}
				}
			}
		}
		return obj;
	}
	
}
