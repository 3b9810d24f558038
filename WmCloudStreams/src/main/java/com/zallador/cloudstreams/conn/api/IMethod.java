package com.zallador.cloudstreams.conn.api;

/**
 * A method is identified only by its name, which getMethod looks up.
 */
public interface IMethod {

    /**
     * Get the name of the method.
     * Get the human-readable identifiable method string or alias name to this method. This can be used as
     * a key to link up lists of methods with similar streams of data or for matching with the strings 
     * from other URL identifying information.
     * @return the name of the method
     */
    public abstract String getName();

}
