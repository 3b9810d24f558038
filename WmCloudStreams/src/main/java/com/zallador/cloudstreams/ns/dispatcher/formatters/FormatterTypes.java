/*
 * Pairs each formatter type with the class that FormatterFactory loads for it; the factory reads
 * only defaultImplementation(), while typeName() and toString() return the first constructor
 * argument.
 */
package com.zallador.cloudstreams.ns.dispatcher.formatters;

/**
 * Known formatter types.
 * 
 */
public enum FormatterTypes {

    PARAMETER_FORMATTER(FormatterConstants.TYPE_PARAM_FORMATTER,
            FormatterConstants.SVC_DEFAULT_PARAM_FORMATTER), OAS_PARAMETER_FORMATTER(
                    FormatterConstants.TYPE_PARAM_FORMATTER, FormatterConstants.SVC_OAS_PARAM_FORMATTER);

    private String typeName;
    private String defaultImpl;

    FormatterTypes(String name, String defaultImpl) {
        typeName = name;
        this.defaultImpl = defaultImpl;
    }

    @Override
    public String toString() {
        return typeName;
    }

    public String typeName() {
        return typeName;
    }

    /**
     * The named class must implement CloudStreamsFormatter and have a public no-argument
     * constructor, or the factory throws FormatterException.
     */
    public String defaultImplementation() {
        return defaultImpl;
    }

}
