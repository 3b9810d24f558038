package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.wm.data.IData;

/**
 * Implemented by a handler for each kind of parameter, e.g. header parameters, which turns the parameter into parameter data.
 *
 */
public interface IParameterHandler {
    /**
     * Builds the data that getParameterData returns, so it must be called first.
     */
    void processParameter() throws Exception;

    IData getParameterData();
}
