/*
 * Contract for a client tied to one request type: send delivers a request and may fail with
 * ConnectionException or StreamingException, and stop ends the client.
 */
package com.zallador.cloudstreams.streaming.api.client;

import com.zallador.cloudstreams.streaming.api.client.request.IStreamingRequest;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.zallador.cloudstreams.streaming.api.exceptions.StreamingException;

public interface IStreamingClient<T extends IStreamingRequest>
{
  public void send( T req ) throws ConnectionException, StreamingException;

  public void stop() throws ConnectionException;
}
