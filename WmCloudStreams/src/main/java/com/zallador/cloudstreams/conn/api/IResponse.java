package com.zallador.cloudstreams.conn.api;

import java.io.IOException;
import java.io.InputStream;

public interface IResponse extends IMessage {

    /**
     * Status code, protocol version and reason phrase of the response status line.
     */
    public abstract int getResponseCode();

    public abstract ProtocolVersion getVersion();

    public abstract String getResponseCodeReason();

    /**
     * Method used to retrieve the content of the response as a stream.
     * @return an InputStream
     * @throws IOException
     */
    public abstract InputStream getResponseStream() throws IOException;

    /**
     * Method used to retrieve the request line that produced this response.
     * @return the request line.
     */
    public abstract String getRequestLine();

}
