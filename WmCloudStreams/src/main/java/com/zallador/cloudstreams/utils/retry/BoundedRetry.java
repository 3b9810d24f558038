package com.zallador.cloudstreams.utils.retry;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BoundedRetry implements IRetryAlgorithm, ICloudStreamsLogger
{	
	protected int counter;
	
	protected int maxAttempts;
	
	protected ExecutorService executorService;
	
	//Default number of retry attempts for any activity.
	public static final int MAX_RETRY_ATTEMPTS = 5; 
	
	public BoundedRetry() 
	{
		this(MAX_RETRY_ATTEMPTS);
	}
	
	public BoundedRetry(int maxAttempts) 
	{
		super();
		this.maxAttempts = maxAttempts;
		// A single thread means attempts submitted here never run in parallel. It ends after a
		// minute without work, so an instance that is dropped leaves no thread behind.
		this.executorService = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/* (non-Javadoc)
	 * @see com.zallador.cloudstreams.utils.retry.IRetryAlgorithm#retry(java.util.concurrent.Callable)
	 */
	@Override
	public <V> V retry(Callable<V> taskToRetry) 
	{
		// Integer.MAX_VALUE seconds makes the wait per attempt effectively unbounded.
		return retry(taskToRetry, Integer.MAX_VALUE, TimeUnit.SECONDS);
	}

	/* (non-Javadoc)
	 * @see com.zallador.cloudstreams.utils.retry.IRetryAlgorithm#retry(java.util.concurrent.Callable, int, java.util.concurrent.TimeUnit)
	 */
	@Override
	public <V> V retry(Callable<V> taskToRetry, int maxWaitTime, TimeUnit timeUnit) throws RetryException 
	{
		V result = null;
		// Post-increment compares the old value. With maxAttempts 5, attempts run while counter
		// goes 1 to 5, and the sixth call falls through to the exception.
		if(counter++ < maxAttempts)
		{
			Future<V> future = null;
			try
			{
				// Any Exception triggers another attempt. That includes TimeoutException from the
				// wait and ExecutionException wrapping the task's own failure.
				future = submitTask(taskToRetry);
				result = future.get(maxWaitTime, timeUnit);
				// Reset after success so the same instance can start a fresh series.
				counter = 0;
			}
			catch(Exception e)
			{				
				if(future != null)
				{
					future.cancel(true);
				}
				coreLogger.debug("0101.0093", (Object) e.getMessage());
				// The hook runs before the recursive call. Each failed attempt adds one stack
				// frame, bounded by maxAttempts.
				handleExceptionBeforeRetry(e, taskToRetry);
				//Retry the task.
				result = retry(taskToRetry, maxWaitTime, timeUnit);
			}
		}
		else
		{			
			// counter is already one past the last attempt here. With maxAttempts 5 the exception
			// reports 6.
			int numAttempts = counter;
			// Reset before throwing so the same instance can start a fresh series.
			counter = 0;
			String exception = CORE_LOG_RES.newMessage("0101.0318",  numAttempts).getMessage(InvokeState.getCurrentLocale());
			throw new RetryException(exception, numAttempts);
		}
		
		return result;
	}

	/**
	 * Submits the task to the executor service.
	 * @param taskToRetry
	 * @return - Future with given task
 	 */
	protected <V> Future<V> submitTask(Callable<V> taskToRetry) 
	{
		return executorService.submit(taskToRetry);
	}
	
	/**
	 * Hook called after a failed attempt, before the task is retried. Does nothing by default.
	 * @param e
	 */
	protected <V> void handleExceptionBeforeRetry(Exception e, Callable<V> taskToRetry)
	{
		
	}
	
	public void setMaxAttempts(int maxAttempts)
	{
		this.maxAttempts = maxAttempts;
	}
	
	public int getMaxAttempts()
	{
		return this.maxAttempts;
	}
}
