package com.zallador.cloudstreams.conn.api;

/**
 * Only the key is exposed. Callers cannot rely on anything more.
 */
public interface IDataElement {

    /**
     * Get the key of this data element.
     */
    public abstract String getKey();

}
