/* Stand-in for the host integration server's API: a failure of a password store. */
package com.wm.passman;

public class PasswordManagerException extends Exception {
    private static final long serialVersionUID = 1L;
    public PasswordManagerException(String message) { super(message); }
    public PasswordManagerException(String message, Throwable cause) { super(message, cause); }
}
