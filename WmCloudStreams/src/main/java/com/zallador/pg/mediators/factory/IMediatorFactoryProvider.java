package com.zallador.pg.mediators.factory;

import javax.xml.namespace.QName;

import org.apache.synapse.config.xml.MediatorFactory;

/**
 * Defines a provider for {@link org.apache.synapse.config.xml.MediatorFactory} instances
 */
public interface IMediatorFactoryProvider {

    /**
     * Bean name for an implementation of this interface.
     */
    String NAME = "mediatorFactoryProvider";

    /**
     * Get a {@link org.apache.synapse.config.xml.MediatorFactory} instance specific to a
     * {@link javax.xml.namespace.QName} name
     * 
     * @param qn
     *            {@link javax.xml.namespace.QName} name of the factory
     * @return {@link org.apache.synapse.config.xml.MediatorFactory} instance of the specific factory
     */
    MediatorFactory getMediatorFactory(QName qn);
}
