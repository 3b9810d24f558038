package com.zallador.cloudstreams.exception;

/**
 * Built like DetailedException: its own cause field and the cause's stack trace. It adds a fatal
 * flag.
 */
public class MappingException extends ConnectorException {

    /**
     * Constructs a MappingException using specified details.
     * 
     * @param reason A larger message specifying greater details on the root cause of the {@link MappingException}
     */
    public MappingException(String reason) {
        super(reason);
    }

    /**
     * Constructs a MappingException using in depth details.
     * 
     * @param reason A larger message specifying greater details on the root cause of the {@link MappingException}
     * @param cause Throwable that is the root cause of the {@link MappingException}
     */
    public MappingException(String reason, Throwable cause) {
        super(reason, cause);
        this.cause = cause;
        setStackTrace(cause.getStackTrace());
    }

    /**
     * Constructs a MappingException using in depth details.
     * 
     * @param reason A larger message specifying greater details on the root cause of the {@link MappingException}
     * @param cause Throwable that is the root cause of the {@link MappingException}
     * @param solution Details as to what the user could do to get around the failure documented in the exception (if applicable)
     */
    public MappingException(String reason, Throwable cause, String solution) {
        // Reason and solution are joined with no separator. For example, "Bad field" and "Fix it"
        // give "Bad fieldFix it".
        super(reason + solution, cause);
        this.cause = cause;
        setStackTrace(cause.getStackTrace());
    }
    
    /**
     * Constructs an MappingException with the specified cause.
     * 
     * @param e A Throwable signifying the original cause of the exception
     */
    public MappingException(Throwable e) {
        super(e);
        this.cause = e;
        setStackTrace(e.getStackTrace());
    }
    
    /**
     * Constructs an MappingException with the specified cause.
     * 
     * @param cause A Throwable signifying the original cause of the exception
     * @param solution Details as to what the user could do to get around the failure documented in the exception (if applicable)
     */
    public MappingException(Throwable cause, String solution) {
        super(cause.toString() + solution, cause);
        this.cause = cause;
        setStackTrace(cause.getStackTrace());
    }

    /**
     * Extends super.getCause() to work regardless of how the MappingException was constructed.
     * 
     * @return The cause of the exception
     */
    @Override
    public Throwable getCause() {
      // Reads only this field, never the superclass cause. It is null unless a constructor
      // assigned it.
      return this.cause;
    }
    
    /**
     * No constructor sets this. It stays false until set after construction.
     */
    public void setFatal(boolean fatal) {
    	this.fatal = fatal;
    }
    
    public boolean isFatal() {
    	return fatal;
    }

    private Throwable cause;
    private static final long serialVersionUID = 0L;
    
    private boolean fatal = false;

} // end class
