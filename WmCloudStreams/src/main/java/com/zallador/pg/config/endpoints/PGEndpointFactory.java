/*
 * Turns an endpoint element of a service definition into a Synapse endpoint through the one shared
 * instance returned by get(). getEndpointFromElement tries the registered factories in list order,
 * then looks for a loadbalance child, and only then falls back to Synapse. Loadbalance children
 * are built by calling getEndpointFromElement again, so a nested loadbalance becomes a nested
 * PGLoadBalanceEndpoint.
 */
package com.zallador.pg.config.endpoints;

import com.zallador.pg.config.endpoints.address.AddressEndpointFactory;
import com.zallador.pg.config.endpoints.loadbalance.PGLoadBalanceEndpoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.config.xml.endpoints.EndpointFactory;
import org.apache.synapse.endpoints.AbstractEndpoint;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.endpoints.algorithms.RoundRobin;

/**
 * Builds the endpoint of a service definition. The gateway's factories (address endpoints, and
 * every IEndpointFactory registered through META-INF/services or added here) are asked first; a
 * loadbalance element becomes a PGLoadBalanceEndpoint over its child endpoints; any other
 * element is left to the Synapse endpoint factories.
 */
public class PGEndpointFactory {

	public static final String SYNAPSE_NS = "http://ws.apache.org/ns/synapse";
	public static final QName Q_EL_LOADBALANCE = new QName(SYNAPSE_NS, "loadbalance");
	public static final QName Q_EL_ENDPOINT = new QName(SYNAPSE_NS, "endpoint");
	private static final QName Q_ATTR_FAILOVER = new QName("failover");

	private static final PGEndpointFactory INSTANCE = new PGEndpointFactory();

	/**
	 * List order is lookup order and the first factory that accepts the element wins, so
	 * AddressEndpointFactory, added first, is always tried first. Copy-on-write lets factories be
	 * added while other threads iterate.
	 */
	private final List<IEndpointFactory> factories = new CopyOnWriteArrayList<IEndpointFactory>();

	protected PGEndpointFactory() {
		factories.add(new AddressEndpointFactory());
		// Factories found by ServiceLoader go through addFactory, so one whose class is already
		// present is dropped.
		for (IEndpointFactory f : ServiceLoader.load(IEndpointFactory.class, PGEndpointFactory.class.getClassLoader())) {
			addFactory(f);
		}
	}

	public static PGEndpointFactory get() {
		return INSTANCE;
	}

	/**
	 * Keeps at most one factory per concrete class: a later instance of a class already held is
	 * ignored rather than replacing the first.
	 */
	public void addFactory(IEndpointFactory factory) {
		for (IEndpointFactory f : factories) {
			if (f.getClass() == factory.getClass()) {
				return;
			}
		}
		factories.add(factory);
	}

	public void setFactories(List<IEndpointFactory> inFactories) {
		for (IEndpointFactory f : inFactories) {
			addFactory(f);
		}
	}

	public Endpoint getEndpointFromElement(OMElement elem, boolean isAnonymous) {
		return getEndpointFromElement(elem, isAnonymous, new Properties());
	}

	/**
	 * The same props reach the chosen factory and, for a loadbalance, every child endpoint.
	 */
	public Endpoint getEndpointFromElement(OMElement elem, boolean isAnonymous, Properties props) {
		for (IEndpointFactory f : factories) {
			if (f.canHandle(elem)) {
				return f.createEndpoint(elem, isAnonymous, props);
			}
		}
		OMElement lbElem = elem.getFirstChildWithName(Q_EL_LOADBALANCE);
		if (lbElem != null) {
			return createLoadBalanceEndpoint(elem, lbElem, props);
		}
		return EndpointFactory.getEndpointFromElement(elem, isAnonymous, props);
	}

	protected Endpoint createLoadBalanceEndpoint(OMElement elem, OMElement lbElem, Properties props) {
		PGLoadBalanceEndpoint lbEp = new PGLoadBalanceEndpoint();
		String name = elem.getAttributeValue(new QName("name"));
		if (name != null) {
			lbEp.setName(name);
		}
		List<Endpoint> children = new ArrayList<Endpoint>();
		// Children are built in document order and as anonymous endpoints.
		for (Iterator<?> it = lbElem.getChildrenWithName(Q_EL_ENDPOINT); it.hasNext();) {
			Endpoint child = getEndpointFromElement((OMElement) it.next(), true, props);
			if (child instanceof AbstractEndpoint) {
				((AbstractEndpoint) child).setParentEndpoint(lbEp);
			}
			children.add(child);
		}
		lbEp.setChildren(children);
		// RoundRobin cycles over the children in the order they appear in the element.
		RoundRobin algorithm = new RoundRobin(children);
		algorithm.setLoadBalanceEndpoint(lbEp);
		lbEp.setAlgorithm(algorithm);
		String failover = lbElem.getAttributeValue(Q_ATTR_FAILOVER);
		// Failover is on when the attribute is absent; otherwise only "true" in any case turns it
		// on. For example, " TRUE " trims to true, while "yes" gives false.
		lbEp.setFailover(failover == null || Boolean.parseBoolean(failover.trim()));
		return lbEp;
	}
}
