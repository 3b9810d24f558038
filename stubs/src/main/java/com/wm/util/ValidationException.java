/* Stand-in for the host integration server's API: a value that fails validation. */
package com.wm.util;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
