/*
 * Supplies one cached thread pool, created when the provider is constructed; every get call
 * returns that same executor.
 */
package com.zallador.cloudstreams.streaming.impl.client;

import com.zallador.cloudstreams.streaming.api.client.IExecutorServiceProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A default implementation for {@link IExecutorServiceProvider}
 *
 */
public class DefaultExecutorServiceProvider implements IExecutorServiceProvider {

	private final ExecutorService execSvc;

	{
		execSvc = Executors.newCachedThreadPool();
	}

	@Override
	public ExecutorService get() {
		return execSvc;
	}
}
