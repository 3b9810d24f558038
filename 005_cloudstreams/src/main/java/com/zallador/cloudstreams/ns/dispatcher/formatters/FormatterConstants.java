/*
 * Names of the pipeline variables, IData keys and formatter type keys shared by the formatter
 * code. The default parameter formatter is given both as a Java class name and as a namespace
 * service name.
 */
package com.zallador.cloudstreams.ns.dispatcher.formatters;

public class FormatterConstants {

    public static final String PARAM_FORMATTER_INPUT_VAR="document";
    public static final String PARAM_FORMATTER_OUTPUT_VAR="queryString";
    
    public static final String IDATA_QSTR_PARAM="queryStrParamData";
    public static final String IDATA_QSTR_FORMATTER="queryStrFormatterData";
    
    public static final String TYPE_PARAM_FORMATTER="paramFormatter";
    
    /**
     * Package-private, and the same class name that FormatterTypes.PARAMETER_FORMATTER returns as
     * its default implementation.
     */
    static final String SVC_DEFAULT_PARAM_FORMATTER="com.zallador.cloudstreams.ns.dispatcher.formatters.impl.ParameterFormatter";
    
    public static final String DEFAULT_PARAM_FORMATTER="wm.cloudstreams.service.util.formatters:paramFormatter";
}
