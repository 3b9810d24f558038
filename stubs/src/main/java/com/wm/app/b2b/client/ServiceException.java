/* Stand-in for the host integration server's API: a client-side service call failed. */
package com.wm.app.b2b.client;

public class ServiceException extends Exception {
    public ServiceException(String message) { super(message); }
    public ServiceException(Throwable cause) { super(cause == null ? null : cause.getMessage(), cause); }
    public ServiceException(String message, Throwable cause) { super(message, cause); }
}
