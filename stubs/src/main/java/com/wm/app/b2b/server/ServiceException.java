/* Stand-in for the host integration server's API: the failure of a service (a ServerException). */
package com.wm.app.b2b.server;

import com.webmethods.sc.LocalizedMessage;

public class ServiceException extends com.wm.util.ServerException {
    private static final long serialVersionUID = 1L;
    private String msgId;

    public ServiceException() { }
    public ServiceException(String message) { super(message); }
    public ServiceException(String message, Throwable cause) { super(message, cause); }
    public ServiceException(Throwable cause) { super(cause == null ? null : cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause); }
    public ServiceException(LocalizedMessage message) { super(message == null ? null : message.getMessage()); msgId = message == null ? null : message.getKey(); }

    /** The id of the message this exception was made from, if any. */
    public String getMsgId() { return msgId; }
}
