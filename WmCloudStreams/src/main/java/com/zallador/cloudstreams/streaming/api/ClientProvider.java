/*
 * Base class that pairs a ClientType with a method building a client of type T from ClientOptions.
 */
package com.zallador.cloudstreams.streaming.api;

import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.client.IStreamingClient;

public abstract class ClientProvider<T extends IStreamingClient>
{
  public abstract ClientType getClientType();
  public abstract T getClient( ClientOptions options );
}
