package com.zallador.cloudstreams.config.oauth;

import java.util.Collection;

/**
 * Persists alias details as a whole collection; read returns all entries and write receives all
 * entries.
 */
@SuppressWarnings({"ClassWithoutLogger", "UnusedDeclaration"})
public interface IOauthDetailsStore {

    /** Default bean name of the store */
    public static final String DEFAULT_NAME = "oauthAccessDetailsStore";

    /**
     *
     * @return a Collection of OauthFileDetails instances.
     */
    Collection<OauthFileDetails> read();

    /**
     * Stores a collection of OauthFileDetails instances.
     * @param inDetails the collection of details to be stored
     */
    void write(Collection<OauthFileDetails> inDetails);
}
