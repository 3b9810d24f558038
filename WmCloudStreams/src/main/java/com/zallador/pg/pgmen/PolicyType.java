/*
 * Policy types, each with a fixed aggregation flag; only Transaction does not aggregate.
 */
package com.zallador.pg.pgmen;

import java.io.Serializable;

/**
 * Enumeration of defined policy types.
 */
public enum PolicyType implements Serializable
{
	PerformanceData(true),
	Transaction(false),
	SlaAlert(true),
	MonitorAlert(true);
	
	PolicyType(boolean inAggFlag) {
		_aggFlag = inAggFlag;
	}
	
	private boolean _aggFlag = false;
	public boolean isAggregatePolicy() {
		return _aggFlag;
	}
}
