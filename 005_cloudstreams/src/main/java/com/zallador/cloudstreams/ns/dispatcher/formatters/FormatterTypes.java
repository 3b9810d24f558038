/*
 * Enumerates the known formatter kinds and pairs each type name with the class name that
 * FormatterFactory loads for it.
 */
package com.zallador.cloudstreams.ns.dispatcher.formatters;

public enum FormatterTypes {

    PARAMETER_FORMATTER("paramFormatter", 
        "com.zallador.cloudstreams.ns.dispatcher.formatters.impl.ParameterFormatter");
    
    
    
    private String typeName;
    private String defaultImpl;
    
    private FormatterTypes(String name, String defaultImpl){
        this.typeName=name;
        this.defaultImpl=defaultImpl;
    }
    
    /**
     * Returns the type name, so string conversion gives "paramFormatter" rather than the
     * constant's name.
     */
    @Override
    public String toString()
    {
        return typeName;
    }
    
    public String typeName()
    {
        return typeName;
    }
    
    public String defaultImplementation()
    {
        return defaultImpl;
    }
}
