/*
 * Holds the string keys the formatter classes share: the pipeline variable names a parameter
 * formatter reads and writes, the type names that FormatterFactory uses as map keys, and the
 * implementation class names it loads through the context class loader.
 */
package com.zallador.cloudstreams.ns.dispatcher.formatters;

/**
 * Constants used by formatters.
 *
 */
public class FormatterConstants {

    public static final String PARAM_FORMATTER_INPUT_VAR = "document";
    public static final String PARAM_FORMATTER_OUTPUT_VAR = "queryString";
    public static final String IDATA_QSTR_PARAM = "queryStrParamData";
    public static final String IDATA_QSTR_FORMATTER = "queryStrFormatterData";

    /*
     * Formatter types
     */
    public static final String TYPE_PARAM_FORMATTER = "paramFormatter";
    public static final String TYPE_OAS_PARAM_FORMATTER = "openAPIParamFormatter";

    /*
     * Default implementations
     */
    static final String SVC_DEFAULT_PARAM_FORMATTER =
            "com.zallador.cloudstreams.ns.dispatcher.formatters.impl.ParameterFormatter";
    /**
     * Joins a namespace folder and TYPE_PARAM_FORMATTER with a colon, giving
     * wm.cloudstreams.service.util.formatters:paramFormatter.
     */
    public static final String DEFAULT_PARAM_FORMATTER =
            "wm.cloudstreams.service.util.formatters:" + TYPE_PARAM_FORMATTER;
    static final String SVC_OAS_PARAM_FORMATTER =
            "com.zallador.cloudstreams.ns.dispatcher.formatters.impl.OASParameterFormatter";

}
