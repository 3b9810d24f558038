package com.zallador.cloudstreams.ctxvar;

import com.zallador.pg.exceptions.PGException;

/**
 * This exception class is thrown in the event of issues related to Context
 * Variables defined internally or externally.
 */
public class ContextVariableException extends PGException {
  /**
   * ContextVariableAdapter.setValue throws this without a throws clause, so it has to stay
   * unchecked. Changing the serialized state needs a new value here.
   */
  private static final long serialVersionUID = 2L;

  //////////////////////////////////
  // Constructors
  //////////////////////////////////

  /**
   * Creates an instance of this exception initialized with a source class and
   * message.
   *
   * @param source the source class where this exception occurred.
   * @param msg the message ID.
   * @param args optional arguments for the parameterized message.
   */
  public ContextVariableException(Class<?> source, String msg, Object... args) {
    // A Throwable placed in args is only a message argument. To record a cause, use the
    // constructor that takes the Throwable second.
    super(source, msg, args);
  }

  /**
   * Creates an instance of this exception initialized with a source class,
   * cause, and message.
   *
   * @param source the source class where this exception occurred.
   * @param cause the cause of this exception.
   * @param msg the message ID.
   * @param args optional arguments for the parameterized message.
   */
  public ContextVariableException(Class<?> source, Throwable cause,
      String msg, Object... args) {
    // Here the cause comes before the message ID, while the bundle constructor takes it last. The
    // argument order decides which overload is chosen.
    super(source, cause, msg, args);
  }

  /**
   * Creates an instance of this exception initialized with a resource bundle,
   * message, and cause.
   *
   * @param bundle the name of the resource bundle.
   * @param msg the message ID.
   * @param cause the cause for this exception.
   */
  public ContextVariableException(String bundle, String msg,
      Throwable cause) {
    super(bundle, msg, cause);
  }
}
