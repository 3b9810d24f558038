/* Stand-in for the host integration server's API: UDDI v3 client, a failure of the client itself. */
package com.centrasite.uddiv3.client.exception;

public class UDDIClientException extends Exception {
    private static final long serialVersionUID = 1L;
    public UDDIClientException(String message) { super(message); }
    public UDDIClientException(String message, Throwable cause) { super(message, cause); }
}
