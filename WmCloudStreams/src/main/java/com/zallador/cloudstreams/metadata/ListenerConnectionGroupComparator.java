package com.zallador.cloudstreams.metadata;

import java.util.Arrays;
import java.util.List;

/**
 * Orders the connection groups of a listener: as for connections, with the streaming groups
 * (bayeux, errorHandler) right after the authentication groups.
 */
public class ListenerConnectionGroupComparator extends ConnectionGroupComparator {

	private static final List<String> ORDER = Arrays.asList("connection", "credentials", "oauth", "oauth_v10a",
			"oauth_v20", "oauth_v20_authorization_code", "oauth_v20_jwt", "oauth_v20_jwt_client_assertion",
			"oauth_v21", "aws_v2", "aws_v4", "aws_s3", "bayeux", "errorHandler", "requestHeaders", "protocol",
			"httpParams", "connectionManager", "custom");

	@Override
	protected List<String> getOrder() {
		return ORDER;
	}
}
