/*
 * Builds an IDConsumerMediator from an id-consumer element in the Synapse namespace.
 * createMediator reads the optional allow-anon, rule and name attributes into setters. When a
 * content child is present, processXPath gathers that child's namespace elements into a
 * prefix-to-URI map. It hands that map, with the child's xpath attribute, to getXPath, which
 * compiles the expression and registers the namespaces. A null element, or one with any other
 * QName, yields null rather than a mediator.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.consumers.ConsumerIDType;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.IDConsumerMediator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

/**
 * Factory for creating {@link com.zallador.pg.mediators.IDConsumerMediator} instances
 */
public class IDConsumerMediatorFactory implements MediatorFactory {

    private static final QName IDCON_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "id-consumer");

    private static final QName ATTR_ANON_Q = new QName("allow-anon");

    private static final QName ATTR_RULE_Q = new QName("rule");

    private static final QName ATTR_NAME_Q = new QName("name");

    private static final QName CONTENT_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "content");

    private static final QName XPATH_ATTR_Q = new QName("xpath");

    private static final QName NS_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "namespace");

    private static final QName PREFIX_ATTR_Q = new QName("prefix");

    private static final QName URI_ATTR_Q = new QName("uri");

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(IDConsumerMediatorFactory.class,
            PGLoggingResources.LoggingFacility.MEDIATORS);

    WmJournalLogger log = LOG_RES.logger();

    /**
     * 
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public Mediator createMediator(OMElement elem, Properties props) {
        IDConsumerMediator idConsMediator = null;

        // The QName check includes the namespace, so an id-consumer element outside the Synapse
        // namespace also gives null.
        if (elem != null && elem.getQName().equals(getTagQName())) {
            idConsMediator = new IDConsumerMediator();

            // anonymous allowed?
            OMAttribute anonEl = elem.getAttribute(ATTR_ANON_Q);
            if (anonEl != null) {
                // Boolean.valueOf gives true only for the text true in any letter case; any other
                // value, such as yes or 1, sets anon to false.
                idConsMediator.setAnonAllowed(Boolean.valueOf(anonEl.getAttributeValue()));
            }

            // which rule
            String rule = elem.getAttributeValue(ATTR_RULE_Q);
            if (!StringUtils.isEmpty(rule)) {
                // The rule text must match an enum constant name exactly, including case; anything
                // else makes valueOf throw IllegalArgumentException and creation fails. An empty
                // or missing rule means setRuleType is not called at all.
                idConsMediator.setRuleType(ConsumerIDType.valueOf(rule));
            }

            // optional name
            String name = elem.getAttributeValue(ATTR_NAME_Q);
            if (StringUtils.isNotEmpty(name)) {
                idConsMediator.setName(name);
            }

            // optional content XPath
            OMElement e = elem.getFirstChildWithName(CONTENT_Q);
            if (e != null) {
                processXPath(idConsMediator, e);
            }
        }

        return idConsMediator;
    }

    private void processXPath(IDConsumerMediator idc, OMElement el) {
        // Keys are prefixes; if two namespace elements share a prefix, the later one's URI
        // overwrites the earlier.
        Map<String, String> nsMap = new HashMap<String, String>();

        // iterate over namespace elements
        Iterator nsIter = el.getChildrenWithName(NS_Q);
        while (nsIter.hasNext()) {
            OMElement nsEl = (OMElement) nsIter.next();
            String prefix = nsEl.getAttributeValue(PREFIX_ATTR_Q);
            String uri = nsEl.getAttributeValue(URI_ATTR_Q);

            nsMap.put(prefix, uri);

            log.debug("0070.0028", new Object[] { prefix, uri });
        }
        // Process XPATH
        String xpathExpr = el.getAttributeValue(XPATH_ATTR_Q);

        // The whole map is collected first so that every declared prefix is registered on the one
        // expression handed to the mediator.
        SynapseXPath xpath = getXPath(xpathExpr, nsMap);
        idc.setXPath(xpath);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public QName getTagQName() {
        return IDCON_Q;
    }

    /**
     * Create a {@link SynapseXPath} instance
     * 
     * @param xpe
     *            String representing the xpath expression
     * @param nsMap
     *            {@link java.util.Map}<{@link String},{@link String}> where the keys are namespace prefixes,
     *            and values are namespace uris
     * @return {@link SynapseXPath} object
     */
    protected SynapseXPath getXPath(String xpe, Map<String, String> nsMap) {
        try {
            SynapseXPath expr = new SynapseXPath(xpe);
            // A null map is accepted and yields an expression with no extra namespaces.
            if (nsMap != null) {
                for (Map.Entry<String, String> prefix : nsMap.entrySet()) {
                    expr.addNamespace(prefix.getKey(), prefix.getValue());
                }
            }

            return expr;
        }
        catch (JaxenException e) {
            // A syntax error in the expression is logged with the expression text and then raised
            // as a DeploymentException, so creation fails rather than returning a mediator without
            // its XPath.
            log.error("0070.0029", new Object[] { xpe, e.toString() }, e);
            throw new DeploymentException(getClass(), "0070.0029", xpe, e.toString(), e);
        }
    }

}
