package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.MediatorFactoryFinder;

/**
 * This class is responsible for associating the correct factory to a given
 * mediator element
 * 
 * This class is used for all our custom elements!
 */

public class MediatorFactoryManager implements IMediatorProvider, IMediatorFactoryProvider {

    /**
     * Name of the Spring bean which should be used to refer to this class
     */
    public static final String BEAN_NAME = "mediatorFactoryManager";

    static WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE).logger();

    /**
     * Injected by Spring. If nothing is injected, getFactories supplies an empty set and every
     * lookup falls through to Synapse.
     */
    Set<MediatorFactory> factories; // should contain ALL factories for our namespace

    /**
     * Releases the registered factories
     */
    private void shutdown() {
        // Afterwards getFactories creates a new empty set.
        factories.clear();
        factories = null;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Mediator getMediator(OMElement omEl) {

        Mediator mediator = null;

        // The first factory whose tag matches wins. Set iteration order is unspecified, so two
        // factories sharing a tag give no fixed choice.
        for (MediatorFactory factory : getFactories()) { // loop through all
            if (factory.getTagQName().equals(omEl.getQName())) {
                mediator = factory.createMediator(omEl, new Properties());
                logger.trace("0010.0222", new Object[] { factory.getClass().getSimpleName(), omEl.getQName() });
                break;
            }
        }

        // nothing found so far - use Synapse's mediator factory finder for non-PG custom elements
        if (mediator == null) {
            logger.trace("0010.0223", omEl.getQName());
            mediator = MediatorFactoryFinder.getInstance().getMediator(omEl, new Properties());
        }

        return mediator;
    }

    @Override
    public MediatorFactory getMediatorFactory(QName qn) {
        MediatorFactory mf = null;

        // own factories
        for (MediatorFactory factory : getFactories()) { // loop through all of our factories
            mf = (factory.getTagQName().equals(qn)) ? factory : null;
            if (mf != null) {
                break;
            }
        }

        // Synapse factory finder
        if (mf == null) {
            // Synapse's map holds factory classes, so a new instance is made on every call. A
            // failure is logged and null is returned.
            Class mfCls = (Class) MediatorFactoryFinder.getInstance().getFactoryMap().get(qn);
            if (mfCls != null) {
                try {
                    mf = (MediatorFactory) mfCls.newInstance();
                } catch (Exception e) {
                    logger.error("0010.0224", qn, e);
                }
            }
        }

        return mf;
    }

    public Set<MediatorFactory> getFactories() {
        if (factories == null) {
            factories = new HashSet<MediatorFactory>();
        }
        return factories;
    }

    /**
     * Injection point from the Spring configuration file
     * 
     * @param factories
     *            {@link java.util.Set} of {@link MediatorFactory} objects
     */
    public void setFactories(Set<MediatorFactory> factories) {
        this.factories = factories;
    }

}
