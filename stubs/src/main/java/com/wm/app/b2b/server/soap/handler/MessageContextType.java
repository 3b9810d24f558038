/* Stand-in for the host integration server's API: the kinds of message context the SOAP services work on. */
package com.wm.app.b2b.server.soap.handler;

public enum MessageContextType { AXIS2_MESSAGE_CONTEXT }
