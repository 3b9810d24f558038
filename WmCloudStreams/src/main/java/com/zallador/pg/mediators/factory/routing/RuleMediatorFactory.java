package com.zallador.pg.mediators.factory.routing;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.factory.AbstractListMediatorFactory;
import com.zallador.pg.mediators.routing.RuleMediator;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.ListMediator;

/**
 * Factory class that creates a Rule mediator instance.
 * 
 */
public class RuleMediatorFactory extends AbstractListMediatorFactory {

    private static final QName RULE_Q = new QName("http://ws.apache.org/ns/synapse", "rule");

    private static final QName XPATH_ATTR_Q = new QName("xpath");

    private static final QName NS_Q = new QName("http://ws.apache.org/ns/synapse", "namespace");

    private static final QName PREFIX_ATTR_Q = new QName("prefix");

    private static final QName URI_ATTR_Q = new QName("uri");

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(RuleMediatorFactory.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    private WmJournalLogger log = LOG_RES.logger();

    /**
     * Creates the Rule mediator. Configures the XPath parameters for the rule mediator from the XML. Parse the mediator sequence
     * from the XML.
     * 
     */
    @Override
    public Mediator createSpecificMediator(OMElement elem, Properties props) {

        // With a null element the rule has no condition and no children, so it mediates nothing.
        RuleMediator ruleMediator = new RuleMediator();
        if (elem != null) {

            OMAttribute xpathAttr = elem.getAttribute(XPATH_ATTR_Q);
            if (xpathAttr != null) {
                Map<String, String> nsMap = new HashMap<String, String>();
                // Namespace declarations are read only when an xpath attribute is present. A
                // repeated prefix keeps the uri of its last declaration.
                Iterator nsIter = elem.getChildrenWithName(NS_Q);
                while (nsIter.hasNext()) {

                    OMElement nsEl = (OMElement) nsIter.next();
                    String prefix = nsEl.getAttributeValue(PREFIX_ATTR_Q);
                    String uri = nsEl.getAttributeValue(URI_ATTR_Q);
                    log.debug("0070.0028", prefix, uri);
                    nsMap.put(prefix, uri);
                }

                ruleMediator.setXPath(xpathAttr.getAttributeValue(), nsMap);
            }
            // Children are added even without an xpath attribute; such a rule then runs them on
            // every message.
            processChildren(elem, ruleMediator);
        }
        return ruleMediator;
    }

    /**
     * Gets the tag name for the rule mediator, <rule>.
     * 
     */
    @Override
    public QName getTagQName() {
        return RULE_Q;
    }

    /**
     * Processes the children of the mediator <rule>.
     * 
     * @param el
     *            OMElemenet representing the list mediator
     * @param mediator
     *            ListMediator to which the children need to be added
     */
    protected void processChildren(OMElement el, ListMediator mediator){
        Iterator it = el.getChildElements();
        while (it.hasNext()) {
            OMElement child = (OMElement) it.next();
            // Namespace elements were consumed above as prefix bindings. Every other child must
            // resolve to a mediator, or deployment fails with a PGException naming the element.
            if (!child.getQName().equals(NS_Q)) {
                Mediator med = getMediator(child);
                if (med != null) {
                    mediator.addChild(med);
                } else {
                    throw new PGException("0070.0027", child.getLocalName());
                }
            }
        }
    }
}
