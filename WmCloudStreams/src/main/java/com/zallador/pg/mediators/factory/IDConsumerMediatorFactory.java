/*
 * Builds an IDConsumerMediator from an id-consumer configuration element. createMediator checks
 * the element's QName and copies the optional allow-anon, rule and name attributes onto a new
 * mediator. When a content child is present, createMediator hands it to processXPath. processXPath
 * gathers the namespace children into a prefix-to-URI map, and getXPath compiles the xpath
 * attribute with those bindings, so the mediator's expression can use the declared prefixes. A
 * compilation failure surfaces as a DeploymentException.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.consumers.ConsumerIDType;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.PGLoggingResources.LoggingFacility;
import com.zallador.pg.mediators.IDConsumerMediator;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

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

/*
	<id-consumer [allow-anon="true/false"] [rule="content/transport"] [name="contentRuleName"]>
		<content [xpath=""]>
			<namespace [prefix=""] [uri=""]/>
			...
		</content>
	</id-consumer>

 */
public class IDConsumerMediatorFactory implements MediatorFactory {
	/**
	 * Element names are in the Synapse namespace, while the attribute QNames have no namespace, so
	 * attributes must be written unprefixed in the configuration.
	 */
	private final static QName IDCON_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "id-consumer");
	private final static QName ATTR_ANON_Q = new QName("allow-anon");
	private final static QName ATTR_RULE_Q = new QName("rule");
	private final static QName ATTR_NAME_Q = new QName("name");
	private final static QName CONTENT_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "content");
	private final static QName XPATH_ATTR_Q = new QName("xpath");

	private final static QName NS_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "namespace");
	private final static QName PREFIX_ATTR_Q = new QName("prefix");
	private final static QName URI_ATTR_Q = new QName("uri");

	private final static PGLoggingResources LOG_RES = new PGLoggingResources(IDConsumerMediatorFactory.class,
		LoggingFacility.MEDIATORS);

	WmJournalLogger log = LOG_RES.logger();

	/**
	 * The QName of the mediator creation XML element. This typically equals the
	 * qname reachable by this mediator instance.
	 */
	@Override
	public QName getTagQName() {
		return IDCON_Q;
	}

	/**
	 * Create a ID Consumer mediator instance from the XML specification.
	 */
	@Override
	public Mediator createMediator(OMElement elem, Properties props) {
		IDConsumerMediator idConsMediator = null;

		// A null element, or one whose QName is not id-consumer, gives null rather than an
		// exception, so callers must handle a null mediator.
		if (elem != null && elem.getQName().equals(getTagQName())) {
			// ** Create a new mediator **
			idConsMediator = new IDConsumerMediator();

			// ** Process mediator attributes **
			/**
			 * Configuration attributes.
			 */
			OMAttribute anonEl = elem.getAttribute(ATTR_ANON_Q);
			if (anonEl != null) {
				// Boolean.valueOf yields true only for "true", ignoring case, so any other text
				// such as "yes" disables anonymous access. When the attribute is absent, the
				// mediator keeps its own default.
				idConsMediator.setAnonAllowed(Boolean.valueOf(anonEl.getAttributeValue()));
			}
			String rule = elem.getAttributeValue(ATTR_RULE_Q);
			if (!StringUtils.isEmpty(rule)) {
				// valueOf needs the exact enum constant name and throws IllegalArgumentException
				// for any other text, which aborts creation of the mediator.
				idConsMediator.setRuleType(ConsumerIDType.valueOf(rule));
			}
			String name = elem.getAttributeValue(ATTR_NAME_Q);
			if (StringUtils.isNotEmpty(name)) {
				idConsMediator.setName(name);
			}

			// ** Check for content rule configuration */
			OMElement e = elem.getFirstChildWithName(CONTENT_Q);
			// Only the first content child is read, and without one no XPath is set on the
			// mediator.
			if (e != null) {
				processXPath(idConsMediator, e);
			}
		}

		return idConsMediator;
	}

	/**
	 * Process content rule for consumer ID.
	 * @param idc
	 * @param el
	 */
	private void processXPath(IDConsumerMediator idc, OMElement el) {
		// ** Find Declared prefixes **
		Map<String, String> nsMap = new HashMap<String, String>();
		Iterator nsIter = el.getChildrenWithName(NS_Q);
		while (nsIter.hasNext()) {
			OMElement nsEl = (OMElement) nsIter.next();
			String prefix = nsEl.getAttributeValue(PREFIX_ATTR_Q);
			String uri = nsEl.getAttributeValue(URI_ATTR_Q);

			// A repeated prefix overwrites the earlier URI in the map, so the last declaration
			// wins.
			nsMap.put(prefix, uri);

			log.debug("0070.0028", new Object[]{prefix, uri});
		}
		String xpathExpr = el.getAttributeValue(XPATH_ATTR_Q);
		SynapseXPath xpath = getXPath(xpathExpr, nsMap);
		idc.setXPath(xpath);
	}

	protected SynapseXPath getXPath(String xpe, Map<String, String> nsMap) {
		try {
			SynapseXPath expr = new SynapseXPath(xpe);
			// A null map leaves the expression without extra namespace bindings instead of
			// failing.
			if (nsMap != null) {
				// ** Set the namespace declarations on the SynapseXPath object **
				for (Map.Entry<String, String> prefix : nsMap.entrySet()) {
					expr.addNamespace(prefix.getKey(), prefix.getValue());
				}
			}

			return expr;
		} catch (JaxenException e) {
			// The JaxenException is logged and then rethrown wrapped with the same message code,
			// so deploying the configuration fails instead of running without the content rule.
			log.error("0070.0029", new Object[]{xpe, e.toString()}, e);
			
			throw new DeploymentException(this.getClass(), "0070.0029", xpe, e.toString(), e);
		}
	}
}
