/*
 * Subscribes to or unsubscribes from a channel described by a SubscriberConfig.
 */
package com.zallador.cloudstreams.streaming.api.client;

import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;

public interface IChannelSubscriber
{
  public void subscribe( SubscriberConfig reqInfo );

  public void unsubscribe( SubscriberConfig reqInfo );
}
