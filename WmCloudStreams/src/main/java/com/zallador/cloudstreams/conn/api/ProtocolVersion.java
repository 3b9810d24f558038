package com.zallador.cloudstreams.conn.api;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class ProtocolVersion extends Version implements Serializable {
    private static final long serialVersionUID = 1L;

    private String protocol = null;


    public ProtocolVersion() {
        super();
    }

    /**
     * This constructor takes a string version like "HTTP/1.1".
     * @param version the text of the protocol version.
     */
    public ProtocolVersion(String version) {
        // "HTTP/1.1" splits into "HTTP" and "1.1". Empty tokens are dropped, so "/1.1" yields a
        // single item.
        String[] items = StringUtils.split(version, '/');
        // Malformed text leaves protocol null and the version 0.0.
        if (items == null || items.length != 2) return;

        this.protocol = items[0];

        items = StringUtils.split(items[1], '.');
        // Here protocol is already set, so "HTTP/1" keeps "HTTP" with version 0.0.
        if (items == null || items.length != 2) return;

        // Non-numeric parts throw NumberFormatException from the constructor.
        this.majorCode = Integer.parseInt(items[0]);
        this.minorCode = Integer.parseInt(items[1]);
    }

    /**
     * @param protocol
     * @param majorCode
     * @param minorCode
     */
    public ProtocolVersion(String protocol, int majorCode, int minorCode) {
        super();
        this.protocol = protocol;
        this.majorCode = majorCode;
        this.minorCode = minorCode;
    }

    /**
     * @return Returns the protocol.
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * @param protocol The protocol to set.
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String toString() {
        // microCode is omitted, and a null protocol gives "/1.1".
        return (protocol == null ? "" : protocol) + '/' + majorCode + '.' + minorCode;
    }

}
