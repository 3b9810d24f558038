/*
 * Base for resources that live under a connector: the constructor builds the Connector from the
 * resolver's context and throws the exception from
 * ResourceException.createResourceNotFoundException when it does not exist. It then caches the
 * connector's id, provider name and project, opens a ModelReaderWriter on them, and records the
 * resolver's id as the name that getId returns.
 */
package com.zallador.cloudstreams.ctk.dev.api;

import com.zallador.cloudstreams.ctk.dev.api.impl.connector.Connector;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ModelReaderWriter;

/**
 * Abstract resource class with common data and methods
 */
public abstract class AbstractResource implements Resource {

    protected ModelReaderWriter modelReader;
    protected String connectorID;
    protected String providerName;
    protected String project;
    protected Connector connector;
    protected String name;

    public AbstractResource(ResourceResolver resourceResolver) throws ResourceException {
        this.connector = new Connector(resourceResolver.getContext());
        if (!connector.exists())
            throw ResourceException.createResourceNotFoundException(this.connector.getType(), this.connector.getId());
        this.connectorID = this.connector.getId();
        this.providerName = this.connector.getProviderName();
        this.project = this.connector.getProject();
        this.modelReader = new ModelReaderWriter(this.connector.getProviderName(), this.connector.getId(), project);
        // Called last, after the connector fields are set; because it runs inside the superclass
        // constructor, an override runs before the subclass's own field initializers.
        initialize(resourceResolver.getId());
    }

    protected void initialize(String name) {
        this.name = name;
    }


    @Override
    public String getId() {
        return this.name;
    }
}
