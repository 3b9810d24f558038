package com.zallador.cloudstreams.exception;

import com.wm.util.ServerException;

/**
 * This exception is thrown by Cloudstream services. The exception message
 * will be a customized message. 
 */
public class ServiceException extends ServerException {
    /**
     * Constructor.
     *
     * @param reason the reason for the exception
     */
    public ServiceException(String reason) {
        super(reason);
    }

    /**
     * Constructor. Constructs a new <code>ServiceException</code> from a reason and
     * a throwable.
     *
     * @param reason    the reason for the exception
     * @param throwable the throwable that throws the exception
     */
    public ServiceException(String reason, Throwable throwable) {
        // Both arguments go straight to the ServerException constructor. This class adds no state
        // of its own, so it only marks Cloudstream failures.
        super(reason, throwable);
    }
}
