/*
 * Supplies an ExecutorService and publishes the bean name it is registered under.
 */
package com.zallador.cloudstreams.streaming.api.client;

import java.util.concurrent.ExecutorService;

public interface IExecutorServiceProvider
{
  public static final String BEAN_NAME = "executorServiceProvider";

  public ExecutorService get();
}
