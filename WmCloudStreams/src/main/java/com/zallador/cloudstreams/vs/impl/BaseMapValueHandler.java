/*
 * Abstract base for handlers that read and write one mapped value; the constructor stores the
 * MapValue that subclasses consult in getValue and setValue to decide where the value lives.
 */
package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.MapValue;
import com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException;

/**
 * Base class for mapping style values.
 */
abstract class BaseMapValueHandler implements ICloudStreamsLogger {

    protected MapValue mapValue = null;

    /**
     * Ctor
     */
    BaseMapValueHandler(MapValue mapValue) {

        this.mapValue = mapValue;

    }

    

    protected abstract Object getValue() throws VirtualServiceRuntimeException;

    protected abstract void setValue(Object value) throws VirtualServiceRuntimeException;

}
