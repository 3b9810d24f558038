/*
 * Implementations build a string from parameter data in generate and may check it with
 * validateParameters.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;

public interface CloudStreamsParameterStyle {

    String generate() throws CloudStreamsConnectorException;

    boolean validateParameters(String uri);

}
