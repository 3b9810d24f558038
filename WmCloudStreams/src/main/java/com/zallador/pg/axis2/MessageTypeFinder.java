package com.zallador.pg.axis2;

/**
 * Knows the message types of a service call: the builder type of a response by HTTP method and
 * status code, the resource name of a response, and whether the request or response root
 * element is left out of the message body.
 */
public interface MessageTypeFinder {

	public String getBuilderType(String httpMethod, int statusCode);

	public String getResponseResourceName(int responseCode);

	public boolean isExcludeRootInRequest();

	public boolean isExcludeRootInResponse(int responseCode);
}
