package com.zallador.cloudstreams.utils.retry;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Contract for running a Callable again after failures. RetryException is unchecked, so the throws
 * clauses here do not force callers to catch it.
 */
public interface IRetryAlgorithm 
{	
	/**
	 * A generic method which retries till the logic achieves its result.
	 * @param taskToRetry A Callable which needs to be retried OR needs to be scheduled. 
	 * @return V - Result of the given task.
	 * @throws RetryException
	 */
	public <V> V retry(Callable<V> taskToRetry) throws RetryException;
	
	/**
	 * A generic method which retries till the logic achieves its result.
	 * 
	 * @param taskToRetry A Callable which needs to be retried OR needs to be scheduled.
 	 * @param maxWaitTime This is the maximum time to wait for a computation to complete. (units are per timeUnit)
	 * @param timeUnit - Time units for the specified waiting maxWaitTime.
	 * @return V - Result of the given task.
	 * @throws RetryException
	 */
	public <V> V retry(Callable<V> taskToRetry, int maxWaitTime, TimeUnit timeUnit) throws RetryException;
}
