package com.zallador.cloudstreams.exception;

import com.wm.app.b2b.server.ServiceException;

/**
 * Extends WM ServiceException 
 * - allows for specification of a more detailed error
 *
 */
public class DetailedServiceException extends ServiceException {

  /**
   * Creates a new DetailedServiceException with a specific error message.
   * 
   * @param reason the error message 
   */
  public DetailedServiceException(String reason) {
      super(reason);
  }

  /**
   * Creates a new DetailedServiceException with a specific error message and a throwable cause
   * 
   * @param reason the error message 
   * @param exception the throwable cause
   */
  public DetailedServiceException(String reason, Throwable exception) {
      super(reason);
      // The throwable is not chained as the cause. Only its stack trace is copied, so the trace
      // shows where it was thrown.
      setStackTrace(exception.getStackTrace());
  }
  
  /**
   * Creates a new DetailedServiceException from a throwable cause
   * 
   * @param exception the throwable cause to be set
   */
  public DetailedServiceException(Throwable exception) {
    // Here the throwable is passed to ServiceException whole.
    super(exception);
  }
  
  /**
   * Default serial version UID
   */
  private static final long serialVersionUID = 1L;
}
