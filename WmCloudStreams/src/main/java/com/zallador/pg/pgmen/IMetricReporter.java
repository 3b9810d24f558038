package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.events.PerfDataEvent;

/**
 * Interface that allows reporting on current metrics.
 */
public interface IMetricReporter
{
	/**
	 * Returns a {@link PerfDataEvent} describing the current metrics
	 * for the specified collection key.
	 * 
	 * @param inCollectionKey Name of the collection key.
	 * @return {@link PerfDataEvent} containing the current metrics for the target.
	 * @throws PgMenException If an error occurs.
	 */
	public PerfDataEvent getCurrentMetricsInfo (String inCollectionKey) throws PgMenException;
}
