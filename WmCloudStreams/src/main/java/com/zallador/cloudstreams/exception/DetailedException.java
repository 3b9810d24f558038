package com.zallador.cloudstreams.exception;

/**
 * Keeps its own cause field because ConnectorException passes only the cause's message upward.
 * getCause reads that field.
 */
public class DetailedException extends ConnectorException {

    /**
     * Constructs a DetailedException using specified details.
     * 
     * @param reason A larger message specifying greater details on the root cause of the {@link DetailedException}
     */
    public DetailedException(String reason) {
        super(reason);
    }

    /**
     * Constructs a DetailedException using in depth details.
     * 
     * @param reason A larger message specifying greater details on the root cause of the {@link DetailedException}
     * @param cause Throwable that is the root cause of the {@link DetailedException}
     */
    public DetailedException(String reason, Throwable cause) {
        super(reason, cause);
        this.cause = cause;
        // The stack trace is replaced by the cause's, so the trace points where the original
        // failure was thrown.
        setStackTrace(cause.getStackTrace());
    }


    /**
     * Constructs a DetailedException using in depth details.
     * 
     * @param reason A larger message specifying greater details on the root cause of the {@link DetailedException}
     * @param cause Throwable that is the root cause of the {@link DetailedException}
     * @param solution Details as to what the user could do to get around the failure documented in the exception (if applicable)
     */
    public DetailedException(String reason, Throwable cause, String solution) {
        // Reason and solution are joined with no separator. For example, "Timeout" and "Retry"
        // give "TimeoutRetry".
        super(reason + solution, cause);
        this.cause = cause;
        setStackTrace(cause.getStackTrace());
    }
    
    /**
     * Constructs an DetailedException with the specified cause.
     * 
     * @param e A Throwable signifying the original cause of the exception
     */
    public DetailedException(Throwable e) {
        super(e);
        this.cause = e;
        setStackTrace(e.getStackTrace());
    }
    
    /**
     * Constructs an DetailedException with the specified cause.
     * 
     * @param cause A Throwable signifying the original cause of the exception
     * @param solution Details as to what the user could do to get around the failure documented in the exception (if applicable)
     */
    public DetailedException(Throwable cause, String solution) {
        super(cause.getMessage() + solution, cause);
        this.cause = cause;
        setStackTrace(cause.getStackTrace());
    }

    /**
     * Extends super.getCause() to work regardless of how the DetailedException was constructed.
     * 
     * @return The cause of the exception
     */
    @Override
    public Throwable getCause() {
      // Reads only this field, never the superclass cause. It is null unless a constructor
      // assigned it.
      return this.cause;
    }

    private Throwable cause;
    private static final long serialVersionUID = 0L;

} // end class
