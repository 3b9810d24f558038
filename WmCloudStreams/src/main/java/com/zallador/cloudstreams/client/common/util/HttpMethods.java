package com.zallador.cloudstreams.client.common.util;

/**
 * The HTTP methods of a REST interaction, by their upper-case names.
 */
public enum HttpMethods {
	POST, PUT, OPTIONS, HEAD, TRACE, GET, DELETE, PATCH;
}
