package com.zallador.cloudstreams.utils.retry;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BinaryExponentialBackoffRetry extends BoundedRetry 
{	
	long backoffTimeInSecs = 0L;
	
	/**
	 * This one-thread scheduler runs the delayed attempts. The inherited executorService is not
	 * used by this class, so it never starts a thread.
	 */
	ScheduledThreadPoolExecutor schExecService = new ScheduledThreadPoolExecutor(1);
	
	public BinaryExponentialBackoffRetry(int maxAttempts) 
	{
		super(maxAttempts);
		// The scheduler's thread ends after a minute without work, so an instance that is dropped
		// leaves no thread behind.
		schExecService.setKeepAliveTime(60L, TimeUnit.SECONDS);
		schExecService.allowCoreThreadTimeOut(true);
	}
	
	/**
	 * Calculates retry interval at run-time as (2^(N-1) - 1) seconds where N= attempt cycle number.
	 * Uses a ScheduledExecutorService which submits the task after at least given delay.
	 */
	@Override
	protected <V> Future<V> submitTask(Callable<V> taskToRetry) 
	{
		// counter was already incremented in retry, so attempt N waits 2^(N-1) - 1 seconds. For
		// attempts 1, 2, 3 and 4 that is 0, 1, 3 and 7 seconds.
		this.backoffTimeInSecs = (long) Math.pow(2D, counter-1) - 1;
		coreLogger.debug("0101.0094", counter, backoffTimeInSecs);
		return schExecService.schedule(taskToRetry, backoffTimeInSecs , TimeUnit.SECONDS);
	}
}
