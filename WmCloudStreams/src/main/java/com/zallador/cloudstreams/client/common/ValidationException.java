/*
 * Checked exception for validation failures, with the usual message and cause constructors, each
 * delegating to Exception.
 */
package com.zallador.cloudstreams.client.common;

public class ValidationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ValidationException() {
    initCause(null);
  }

  public ValidationException(String paramString) {
    super(paramString);
  }

  public ValidationException(Throwable paramThrowable) {
    super(paramThrowable);
  }

  public ValidationException(String paramString, Throwable paramThrowable) {
    super(paramString, paramThrowable);
  }
}
