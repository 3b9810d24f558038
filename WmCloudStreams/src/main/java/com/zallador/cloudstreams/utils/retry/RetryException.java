/*
 * Unchecked exception that BoundedRetry throws once its attempts run out, carrying the attempt
 * count it reached.
 */
package com.zallador.cloudstreams.utils.retry;

public class RetryException extends RuntimeException
{
	int failedRetryCount;
	
	/**
	 * Leaves the message null.
	 */
	public RetryException(int failedRetryCount) 
	{
		this.failedRetryCount = failedRetryCount;
	}

	public RetryException(String message, int failedRetryCount) 
	{
		super(message);
		this.failedRetryCount = failedRetryCount;
	}
	
	public int getFailedRetryCount()
	{
		return this.failedRetryCount;
	}
}
