package com.zallador.cloudstreams.vs.api;

import com.zallador.cloudstreams.conn.api.IClientConnection;

import java.util.Map;

import org.apache.axiom.om.OMElement;

/**
 * What message maps work on: the message (a SOAP envelope or another element, which an XPath map
 * may replace), the transport headers, and the connection used by connection maps.
 */
public class MessageMapContext
{
    private OMElement message;
    private Map<String, String> headers;
    private IClientConnection connection;

    public OMElement getMessage() {
        return message;
    }

    public void setMessage(OMElement message) {
        this.message = message;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public IClientConnection getConnection() {
        return connection;
    }

    public void setConnection(IClientConnection connection) {
        this.connection = connection;
    }
}
