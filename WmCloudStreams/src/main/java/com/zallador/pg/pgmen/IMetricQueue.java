package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

/**
 * Publisher used to publish events to the queue.
 */
public interface IMetricQueue
{
	/**
	 * Publishes a {@link ServiceInvokeEvent} to the queue.
	 * 
	 * @param inEvent {@link ServiceInvokeEvent} to publish.
	 * @throws PgMenException If an error occurs.
	 */
	public void publish (ServiceInvokeEvent inEvent) throws PgMenException;
}
