package com.zallador.cloudstreams.client.common;

public interface Entry<T>
{

	/**
	 * Dumps the content for logging purposes.
	 */
	public String describeEntry();
}
