package com.zallador.cloudstreams.conn.api;

import java.io.InputStream;

/**
 * Request body is supplied as a stream. The second overload also passes its length, which is an
 * int and so cannot describe content beyond Integer.MAX_VALUE bytes.
 */
public interface IRequest extends IMessage {

    /**
     * Replace the content of this request with the contents of an inputstream.
     * 
     * @param request_stream content of this http request.
     * @see java.io.InputStream
     */
    public void setRequestStream(final InputStream request_stream);

    /**
     * Replace the content of this request with the contents of an inputstream.
     * 
     * @param request_stream content of this http request.
     * @param content_length total length for inserted stream. 
     * @see java.io.InputStream
     */
    public void setRequestStream(final InputStream request_stream, final int content_length);

    /**
     * Add or set a property on the current request.
     * @param key  header key
     * @param value value to assign
     */
    public void addProperty(String key, String value);

    /**
     * Remove a property on the current request.
     * @param key header key to remove.
     */
    public void removeProperty(String key);

}
