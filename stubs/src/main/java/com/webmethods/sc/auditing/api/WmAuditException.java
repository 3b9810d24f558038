/* Stand-in for the host integration server's API: a failure of the auditing component. */
package com.webmethods.sc.auditing.api;

public class WmAuditException extends Exception {
    private static final long serialVersionUID = 1L;
    public WmAuditException(String message) { super(message); }
    public WmAuditException(String message, Throwable cause) { super(message, cause); }
}
