/* Stand-in for the host integration server's API: a global variable could not be found or read. */
package com.wm.app.b2b.server.globalvariables;

public class GlobalVariablesException extends Exception {
    private static final long serialVersionUID = 1L;
    public GlobalVariablesException(String message) { super(message); }
}
