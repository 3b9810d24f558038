package com.zallador.cloudstreams.conn.api;

/**
 * <p>
 * A list of Field Models for this Adapter.
 * </p>
 */
public enum FieldModelType {
	/** Display in the design flow spec and service flow */
	Basic,
	/* Display in the service failover spec */
	Advanced,
	/* Display in the connection wizard */
	Meta
}
