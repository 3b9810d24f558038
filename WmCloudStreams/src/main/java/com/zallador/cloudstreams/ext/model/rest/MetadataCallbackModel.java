/*
 * Supplies the REST Metadata as the concrete metadata type: each getConcreteMetadata call returns
 * a new, empty Metadata.
 */
package com.zallador.cloudstreams.ext.model.rest;

import com.zallador.cloudstreams.ext.model.AbstractMetadata;
import com.zallador.cloudstreams.ext.model.AbstractMetadataCallbackModel;

public class MetadataCallbackModel extends AbstractMetadataCallbackModel {

    @Override
    public AbstractMetadata getConcreteMetadata() {
        return new Metadata();
    }
}
