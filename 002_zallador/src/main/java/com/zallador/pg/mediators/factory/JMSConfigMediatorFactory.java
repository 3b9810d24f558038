/*
 * Builds a JMSConfigMediator from a jms-config element in the Synapse namespace. createMediator
 * looks up the first headers child and the first properties child. It passes each to a helper that
 * copies every nested header or property element's name and value attributes into the mediator,
 * headers first. Either section may be missing; a null element, or one with another QName, gives
 * null.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.JMSConfigMediator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

/**
 * Factory for creating {@link com.zallador.pg.mediators.JMSConfigMediator} instances
 */
public class JMSConfigMediatorFactory implements MediatorFactory {

    /**
     * Being static, this initializer can call getSynapseQName only because that helper is static
     * too.
     */
    public static final QName TAG_NAME = getSynapseQName("jms-config");

    private final QName HEADERS_Q = getSynapseQName("headers");

    private final QName HEADER_Q = getSynapseQName("header");

    private final QName PROPS_Q = getSynapseQName("properties");

    private final QName PROP_Q = getSynapseQName("property");

    private final QName ATTR_NAME_Q = new QName("name");

    private final QName ATTR_VAL_Q = new QName("value");

    private static WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.MEDIATORS)
            .logger();

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public Mediator createMediator(OMElement elem, Properties props) {
        JMSConfigMediator mediator = null;

        if (elem != null && elem.getQName().equals(getTagQName())) {
            mediator = new JMSConfigMediator();

            OMElement headersEl = elem.getFirstChildWithName(HEADERS_Q); // headers
            // Only the first headers child is read; any further headers elements are ignored, and
            // the same holds for properties below.
            processHeaders(headersEl, mediator);

            OMElement propsEl = elem.getFirstChildWithName(PROPS_Q); // properties
            processProperties(propsEl, mediator);
        }

        return mediator;
    }

    @SuppressWarnings({"unchecked"})
    private void processHeaders(OMElement headersEl, JMSConfigMediator med) {
        // A null section is skipped, so a missing headers element leaves the mediator without
        // added headers.
        if (headersEl != null) {
            String name, val;
            // iterate over header elements
            Iterator iter = headersEl.getChildrenWithName(HEADER_Q);
            OMElement hdrEl;

            while (iter.hasNext()) {
                hdrEl = (OMElement) iter.next();
                name = hdrEl.getAttributeValue(ATTR_NAME_Q);
                val = hdrEl.getAttributeValue(ATTR_VAL_Q);

                // A missing name or value attribute reaches addHeader as null; no check is made
                // here.
                med.addHeader(name, val);
                logger.trace("0070.0044", new Object[] { name, val });
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    private void processProperties(OMElement propsEl, JMSConfigMediator med) {
        if (propsEl != null) {
            String name, val;
            // iterate over the property elements
            Iterator iter = propsEl.getChildrenWithName(PROP_Q);
            OMElement propEl;

            while (iter.hasNext()) {
                propEl = (OMElement) iter.next();
                name = propEl.getAttributeValue(ATTR_NAME_Q);
                val = propEl.getAttributeValue(ATTR_VAL_Q);

                // As with headers, each property is added in document order and absent attributes
                // are passed on as null.
                med.addProperty(name, val);
                logger.trace("0070.0045", new Object[] { name, val });
            }
        }
    }

    /**
     * Combines the Synapse namespace with the given local part, e.g. headers becomes the headers
     * element in the Synapse namespace.
     */
    private static QName getSynapseQName(String localName) {
        return new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, localName);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public QName getTagQName() {
        return TAG_NAME;
    }

}
