package com.zallador.cloudstreams.ns.dispatcher.formatters;

/**
 * Raised when a parameter formatter cannot be found, created or run.
 */
public class FormatterException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormatterException(String message) {
        super(message);
    }

    public FormatterException(String message, Throwable cause) {
        super(message, cause);
    }
}
