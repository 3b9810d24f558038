/*
 * Concrete query-string style that appends encoded parameters to a resource path, using the
 * inherited behaviour unchanged.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import com.wm.data.IData;

public class ParameterStyleQueryString extends ParameterStyleAbstractQueryString {

    /** Constructor of this class. */
    public ParameterStyleQueryString(IData queryStrData, String resourcePath) {
        super(queryStrData, resourcePath);
    }
}
