package com.zallador.cloudstreams.metadata;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Orders connection group names for display: the connection group first, then credentials and the
 * authentication groups, then the request, protocol and custom groups. Groups not in the list come
 * after the listed ones, by name.
 */
public class ConnectionGroupComparator implements Comparator<String> {

	private static final List<String> ORDER = Arrays.asList("connection", "credentials", "oauth", "oauth_v10a",
			"oauth_v20", "oauth_v20_authorization_code", "oauth_v20_jwt", "oauth_v20_jwt_client_assertion",
			"oauth_v21", "aws_v2", "aws_v4", "aws_s3", "requestHeaders", "protocol", "httpParams", "connectionManager",
			"custom");

	protected List<String> getOrder() {
		return ORDER;
	}

	@Override
	public int compare(String group1, String group2) {
		int rank1 = rank(group1);
		int rank2 = rank(group2);
		if (rank1 != rank2) {
			return Integer.compare(rank1, rank2);
		}
		return group1.compareTo(group2);
	}

	// Listed groups rank by twice their index; unlisted groups rank just before "custom", which
	// stays last.
	private int rank(String group) {
		int index = getOrder().indexOf(group);
		return index >= 0 ? index * 2 : getOrder().indexOf("custom") * 2 - 1;
	}
}
