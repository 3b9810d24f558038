package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.wm.lang.ns.NSField;

/**
 * For each parser version, we have the Schema Handler class, which in turn can call the respective handlers. For e.g "ObjectSchema"
 * will have a Schema Handler to process it and ArraySchemaHandler will process the ArraySchema.
 *
 */
public interface ISchemaHandler {
    void processSchema() throws Exception;

    /**
     * Returns the field built by processSchema. It may be null, for example for an array without
     * items.
     */
    NSField getNSField();
}
