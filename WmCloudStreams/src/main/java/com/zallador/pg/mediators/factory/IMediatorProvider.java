package com.zallador.pg.mediators.factory;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

/**
 * Defines a provider that returns mediators based on xml configuration details
 */
public interface IMediatorProvider {

    /**
     * Bean name AbstractListMediatorFactory uses to fetch a provider from the Spring context when
     * none was injected.
     */
    String NAME = "mediatorProvider";

    /**
     * Get a {@link org.apache.synapse.Mediator} of a certain type, given an XML descriptor
     * 
     * @param el
     *            an XML descriptor: {@link OMElement} needed to configure the mediator
     * @return {@link org.apache.synapse.Mediator} matching the correct mediator
     */
    Mediator getMediator(OMElement el);
}
