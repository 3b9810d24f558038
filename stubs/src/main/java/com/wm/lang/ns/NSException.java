/* Stand-in for the host integration server's API: a namespace operation failed. */
package com.wm.lang.ns;

public class NSException extends RuntimeException {
    public NSException(String message) { super(message); }
    public NSException(String message, Throwable cause) { super(message, cause); }
}
