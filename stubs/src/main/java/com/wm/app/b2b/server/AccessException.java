/* Stand-in for the host integration server's API: a service was called without the right to do so. */
package com.wm.app.b2b.server;

public class AccessException extends ServiceException {
    private static final long serialVersionUID = 1L;
    public AccessException(String message) { super(message); }
}
