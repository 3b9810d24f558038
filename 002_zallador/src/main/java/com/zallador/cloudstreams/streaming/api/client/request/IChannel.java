/*
 * Describes a channel by its name, endpoint, HTTP method and entity string.
 */
package com.zallador.cloudstreams.streaming.api.client.request;

public interface IChannel
{
  public String getName();

  public String getEndpoint();

  public HttpMethod getMethod();

  public String getEntity();
}
