package com.zallador.cloudstreams.streaming.api.client.request;

import java.io.Serializable;

public interface IChannel extends Serializable {

  /**
   * Returns the name of the channel that shall be subscribed to for requesting
   * data from some service
   */
  String getName();

  /**
   * Return the endpoint address which will be used for requesting data from a
   * service
   */
  String getEndpoint();

  /**
   * Returns the HTTP (request) method that should be used for triggering the
   * service request.
   */
  HttpMethod getMethod();

  String getEntity();

}
