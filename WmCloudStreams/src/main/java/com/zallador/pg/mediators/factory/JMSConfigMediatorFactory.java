/*
 * Turns a jms-config element into a JMSConfigMediator that carries name/value pairs for JMS
 * headers and properties. createMediator verifies the element's QName and then reads the first
 * headers child and the first properties child. It passes each of these to a helper that adds
 * every entry to the mediator in document order and traces each pair.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.PGLoggingResources.LoggingFacility;
import com.zallador.pg.mediators.JMSConfigMediator;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

/*
	<jms-config>
		<headers>
			<header name="" value=""/>
			...
		</headers>
		<properties>
			<property name="" value=""/>
		</properties>
	</jms-config>

 */
public class JMSConfigMediatorFactory implements MediatorFactory {

	public final static QName TAG_NAME = getSynapseQName("jms-config");

	/**
	 * Child element names are in the Synapse namespace, while the name and value attributes are
	 * unqualified.
	 */
	private final QName HEADERS_Q = getSynapseQName("headers");
	private final QName HEADER_Q = getSynapseQName("header");

	private final QName PROPS_Q = getSynapseQName("properties");
	private final QName PROP_Q = getSynapseQName("property");

	private final QName ATTR_NAME_Q = new QName("name");
	private final QName ATTR_VAL_Q = new QName("value");

	private static WmJournalLogger logger = new PGLoggingResources(LoggingFacility.MEDIATORS).logger();

	/**
	 * The QName of the mediator creation XML element. This typically equals the
	 * qname reachable by this mediator instance.
	 */
	@Override
	public QName getTagQName() {
		return TAG_NAME;
	}

	/**
	 * Create a JMS Config mediator instance from the XML specification.
	 */
	@Override
	public Mediator createMediator(OMElement elem, Properties props) {
		JMSConfigMediator mediator = null;


		// A null element, or one with a different name, produces null rather than an error.
		if (elem != null && elem.getQName().equals(getTagQName())) {
			// ** Create a new mediator **
			mediator = new JMSConfigMediator();
			
			OMElement headersEl = elem.getFirstChildWithName(HEADERS_Q);
			// Either section may be absent, because the helpers skip a null element and leave the
			// mediator with no entries of that kind.
			processHeaders(headersEl, mediator);
			
			OMElement propsEl = elem.getFirstChildWithName(PROPS_Q);
			processProperties(propsEl, mediator);
		}
		
		return mediator;
	}
	
	private void processHeaders(OMElement headersEl, JMSConfigMediator med) {
		if (headersEl != null) {
			Iterator iter = headersEl.getChildrenWithName(HEADER_Q);
			while (iter.hasNext()) {
				OMElement hdrEl = (OMElement)iter.next();
				String name = hdrEl.getAttributeValue(ATTR_NAME_Q);
				String val = hdrEl.getAttributeValue(ATTR_VAL_Q);
				// Each header is added as soon as it is read. Attribute values are passed on
				// without checks, so a missing name or value reaches addHeader exactly as
				// getAttributeValue returns it.
				med.addHeader(name, val);
				logger.trace("0070.0044", new Object[]{name, val});
			}
		}
	}
	
	private void processProperties(OMElement propsEl, JMSConfigMediator med) {
		if (propsEl != null) {
			Iterator iter = propsEl.getChildrenWithName(PROP_Q);
			while (iter.hasNext()) {
				OMElement propEl = (OMElement)iter.next();
				String name = propEl.getAttributeValue(ATTR_NAME_Q);
				String val = propEl.getAttributeValue(ATTR_VAL_Q);
				// Properties are handled the same way as headers but go to addProperty, and
				// repeated names are passed through for the mediator to deal with.
				med.addProperty(name, val);
				logger.trace("0070.0045", new Object[]{name, val});
			}
		}
	}

	private static QName getSynapseQName(String localName) {
		return new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, localName);
	}

}
