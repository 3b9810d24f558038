/* Stand-in for the host integration server's API: no room left in the temporary space. */
package com.wm.util.tspace;

public class InsufficientSpaceException extends java.io.IOException {
    public InsufficientSpaceException(String message) {
        super(message);
    }
}
