package com.zallador.pg.consumers;

/**
 * How a request is matched to a consumer application: by a token read with an XPath from the
 * message, by the caller's host, by the HTTP user, the WS-Security user or certificate, or by the
 * user of the current session.
 */
public enum ConsumerIDType {
	XPATH, HOST_NAME, IP_ADDRESS, HTTP_USER, WSS_USER, WSS_CERT, SESSION_USER
}
