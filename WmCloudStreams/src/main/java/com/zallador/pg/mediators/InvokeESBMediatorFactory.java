/*
 * Builds an InvokeESBMediator from an invokeESB element in the Synapse namespace, taking the
 * target from its service attribute and applying the element's trace settings. A missing attribute
 * fails deployment. An empty value only logs a warning and still yields a mediator, which then
 * skips invocation at runtime.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorFactory;

public class InvokeESBMediatorFactory extends AbstractMediatorFactory {
	
	protected static final PGLoggingResources LOG_RES =
		new PGLoggingResources(
            InvokeESBMediatorFactory.class,
            PGLoggingResources.LoggingFacility.MEDIATORS
        );
	protected static WmJournalLogger logger = LOG_RES.logger();
	
	/**
	 * Element name this factory handles, returned by getTagQName.
	 */
	public static final QName EL_QNAME =
		new QName("http://ws.apache.org/ns/synapse", "invokeESB");
    
    
	public Mediator createSpecificMediator(OMElement elem, Properties props) {

		
		InvokeESBMediator mediator = null;
		// A null element yields a null mediator rather than an error.
		if (elem != null) { 		
			OMAttribute attrSvc = elem.getAttribute(new QName("service"));
			
			
            if (attrSvc == null)
                throw new DeploymentException(getClass(), "0070.0072", new Object[0]);


            String name = attrSvc.getAttributeValue();
			mediator = new InvokeESBMediator();
			mediator.setServiceName(name);
			
            if (StringUtils.isEmpty(name)) logger.warn("0070.0071");
			
			logger.debug("0070.0070", name);
			
			// set the trace/debug state
			super.processTraceState(mediator, elem);
		}
		return mediator;
	}

	public QName getTagQName() {
		return EL_QNAME;
	}
	
	
	

}
