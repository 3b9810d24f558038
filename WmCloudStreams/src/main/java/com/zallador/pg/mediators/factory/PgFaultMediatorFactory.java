package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.PGDynamicFaultMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.FaultMediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

/**
 * Produces a PGDynamicFaultMediator carrying the name of the enclosing service.
 */
public class PgFaultMediatorFactory extends FaultMediatorFactory {

    private static final QName SEND_NATIVE_FAULT_Q =
        new QName(XMLConfigConstants.NULL_NAMESPACE, "sendNativeProviderFault");

    private static final String SERVICE_ELEMENT = "service";

    private static final String NAME_ATTR = "name";
    
    public Mediator createSpecificMediator(OMElement omFaultMediatorConfig, Properties props) {

        return new PGDynamicFaultMediator(omFaultMediatorConfig, 
                                          getServiceName(omFaultMediatorConfig));
    }    

    /**
     * Walks up the parent chain of the given config OMNode until it finds a "service" element
     * or until there are no more elements, then retrieves the name attribute of the "service" element, if found
     * 
     * @param omFaultMediatorConfig
     */
    String getServiceName(OMElement omFaultMediatorConfig) {
        String serviceName = null;
        OMContainer omC = null;
        OMElement omE = null;
        OMNode omN = null;
        
        // look for service element
        omN = omFaultMediatorConfig;
        do {
            if (omN instanceof OMElement) {
                omE = (OMElement) omN;
                if (SERVICE_ELEMENT.equals(omE.getLocalName())){
                    // we grab the service name
                    serviceName = omE.getAttributeValue(new QName(XMLConfigConstants.NULL_NAMESPACE, NAME_ATTR));
                    break;                    
                }
            }
            // walk up the parent chain
            omC = omN.getParent();
            // The document at the top is a container but not a node, which ends the walk.
            if (omC instanceof OMNode) {
                omN = (OMNode) omC;
            } else {
                omN = null;
            }
        } while (omN != null);
        
        return serviceName;
    }


}
