/*
 * Constant names are matched against the CustomParameter type strings through name().
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

public enum ParameterStyleType {
    QUERYSTRING_PARAM, URI_CONTEXT, FORM_ENCODED_PARAM, CFG_PARAM
}
