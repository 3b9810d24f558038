package com.zallador.pg.mediators.factory;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.util.ConfigUtil;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorFactory;
import org.apache.synapse.mediators.ListMediator;

/**
 * Base class for all list mediators
 */
public abstract class AbstractListMediatorFactory extends AbstractMediatorFactory {

    /**
     * Package-private; getMediatorProvider fills it from the Spring context when nothing was
     * injected.
     */
    IMediatorProvider mediatorProvider;

    /**
     * Children are added in document order. The first child that yields no mediator aborts with a
     * PGException naming its QName, and the children added before it stay in m.
     */
    @SuppressWarnings({"unchecked"})
    protected void addChildren(OMElement el, ListMediator m) {

        Iterator it = el.getChildElements();
        while (it.hasNext()) {
            OMElement child = (OMElement) it.next();
            Mediator med = getMediator(child);
            if (med == null) {
                throw new PGException(getClass(), "0070.0074", child.getQName());
            }
            m.addChild(med);
        }
    }

    /**
     * Get a mediator provider that can create all known Mediators, starting with the XML descriptor
     * 
     * @param child
     *            the XML descriptor: {@link OMElement} used to configure a mediator
     * @return {@link Mediator} correct mediator - null if none found
     */
    @SuppressWarnings({"unchecked"})
    protected Mediator getMediator(OMElement child) {

        Mediator mediator = null;

        IMediatorProvider medProv = getMediatorProvider();
        // With no provider the result is null, which addChildren turns into the PGException.
        if (medProv != null) {
            mediator = medProv.getMediator(child);
        }

        return mediator;
    }

    /**
     * @param mediatorProvider
     *            the mediatorProvider to set
     */
    public void setMediatorProvider(IMediatorProvider mediatorProvider) {
        this.mediatorProvider = mediatorProvider;
    }

    /**
     * Get the {@link com.zallador.pg.mediators.factory.IMediatorProvider} set for this class - fall back to
     * the Spring context bean definition if needed
     * 
     * @return {@link com.zallador.pg.mediators.factory.IMediatorProvider} set for this class
     */
    protected IMediatorProvider getMediatorProvider() {

        // Might be null if bean is not defined in mediation logic and not defined in Spring context
        if (mediatorProvider == null) {
            // A bean that is found is cached in the field, so the lookup runs once; a null result
            // is retried on the next call.
            mediatorProvider = (IMediatorProvider) ConfigUtil.getInstance().getBean(IMediatorProvider.NAME);
        }

        return mediatorProvider;
    }

}
