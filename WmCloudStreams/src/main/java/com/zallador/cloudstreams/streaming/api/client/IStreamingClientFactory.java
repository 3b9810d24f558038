/*
 * Builds a streaming client of type T from the given ClientOptions.
 */
package com.zallador.cloudstreams.streaming.api.client;

public interface IStreamingClientFactory<T extends IStreamingClient>
{
  public T create( ClientOptions options );
}
