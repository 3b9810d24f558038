/*
 * Resolves configuration elements to Synapse mediators and mediator factories. Each lookup first
 * checks a settable set of local factories and then falls back to Synapse's MediatorFactoryFinder.
 * Both lookups match on each factory's tag QName. init prepares the finder so the fallback can be
 * reached, and shutdown releases the local set.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.PGLoggingResources.LoggingFacility;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.MediatorFactoryFinder;

public class MediatorFactoryManager implements IMediatorProvider, IMediatorFactoryProvider {

	public static final String BEAN_NAME = "mediatorFactoryManager";
	
	static WmJournalLogger logger = new PGLoggingResources(LoggingFacility.CORE).logger();

	Set<MediatorFactory> factories;

	/**
	 * Synapse 2.1 loads its own factories and then its extensions through sun.misc.Service, which
	 * Java 9 removed: the finder then keeps its own factories and is marked loaded.
	 */
	@SuppressWarnings("unused")
	private void init() {
		try {
			MediatorFactoryFinder.getInstance();
		} catch (LinkageError e) {
			try {
				java.lang.reflect.Field loaded = MediatorFactoryFinder.class.getDeclaredField("initialized");
				loaded.setAccessible(true);
				// Passing null as the target works only because the field is static. A reflection
				// failure is logged, and init still returns normally.
				loaded.setBoolean(null, true);
			} catch (ReflectiveOperationException re) {
				logger.error("0010.0224", MediatorFactoryFinder.class.getName(), re);
			}
		}
	}

	@SuppressWarnings("unused")
	private void shutdown() {
		// Clearing also empties the set object given to setFactories, since it is held by
		// reference. After this, getFactories starts a new empty set.
		factories.clear();
		factories = null;
	}

	@Override
	public Mediator getMediator(OMElement omEl) {
		Mediator mediator = null;

		for (MediatorFactory factory : getFactories()) {
			// omEl must be non-null. Iteration follows HashSet order, so if two local factories
			// share a tag QName, which one wins is not defined.
			if (factory.getTagQName().equals(omEl.getQName())) {
				mediator = factory.createMediator(omEl, new Properties());
				logger.trace("0010.0222", new Object[]{factory.getClass().getSimpleName(), omEl.getQName()});
				break;
			}
		}

		if (mediator == null) {
			logger.trace("0010.0223", omEl.getQName());
			// No local factory matched, so the element goes to the Synapse finder with an empty
			// Properties.
			mediator = MediatorFactoryFinder.getInstance().getMediator(omEl, new Properties());
		}

		return mediator;
	}

	@Override
	public MediatorFactory getMediatorFactory(QName qn) {
		MediatorFactory mf = null;

		for (MediatorFactory factory : getFactories()) {
			mf = factory.getTagQName().equals(qn) ? factory : null;
			if (mf != null) {
				break;
			}
		}

		if (mf == null) {
			// ** See if MediatorFactoryFinder has the factory for this element QName... **
			@SuppressWarnings("unchecked")
			Class<MediatorFactory> mfCls = (Class<MediatorFactory>) MediatorFactoryFinder.getInstance()
					.getFactoryMap().get(qn);
			if (mfCls != null) {
				try {
					// Each call creates a new factory instance through its no-argument
					// constructor. If instantiation fails, the error is logged and null is
					// returned.
					mf = mfCls.newInstance();
				} catch (Exception e) {
					logger.error("0010.0224", qn, e);

				}
			}
		}

		return mf;
	}

	/* -----------------------------------------------------------------------
	 * 
	 * Getters/Setters
	 * 
	 * -----------------------------------------------------------------------
	 */

	public Set<MediatorFactory> getFactories() {
		// An empty set is created lazily, so lookups still work when no factories were set and go
		// straight to the finder.
		if (factories == null) {
			factories = new HashSet<MediatorFactory>();
		}
		return factories;
	}

	public void setFactories(Set<MediatorFactory> factories) {
		this.factories = factories;
	}
}
