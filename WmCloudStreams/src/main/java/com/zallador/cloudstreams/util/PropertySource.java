package com.zallador.cloudstreams.util;

/**
 * This interface is used by the cloudstreams framework to load global and internal
 * configuration settings. Property consumers can use this to access parameters for the
 * configuration information.
 *
 */
public interface PropertySource
{
    /**
     * This method is to check that the property source contains the given name.
     * @param name
     * @return Boolean value
     */
    public boolean containsKey(String name);
    
    /**
     * This method gets the property of the name that is asked for.
     * @param name
     * @return the Object type property.
     */
    public Object getProperty(String name);
}
