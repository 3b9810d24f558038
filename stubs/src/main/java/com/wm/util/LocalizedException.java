/* Stand-in for the host integration server's API: an exception wrapping another one. */
package com.wm.util;

public class LocalizedException extends Exception {
    public LocalizedException(String message) {
        super(message);
    }

    public LocalizedException(Throwable cause) {
        super(cause == null ? null : cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
