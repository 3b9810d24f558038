package com.zallador.pg.config.endpoints;

/**
 * The HTTP method an address endpoint routes with. CUSTOM takes the method from the routing
 * context variable of the message.
 */
public enum HttpMethod {
	GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH, CUSTOM
}
