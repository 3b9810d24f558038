package com.zallador.cloudstreams.streaming.api.events;

import com.zallador.cloudstreams.streaming.api.client.Message;
import com.zallador.cloudstreams.streaming.api.client.request.IChannel;

/**
 * The event for a subscription on a channel received by the server
 * 
 * 
 * @param <T> the message type
 * @see IChannel
 */
public class ChannelSubscribeEvent<T extends Message> extends Event<T> {
    IChannel channel;

    public ChannelSubscribeEvent(IChannel channel, T msg, String subscriber) {
        super(msg, subscriber);
        this.channel = channel;
    }

    /**
     * For a subscription without a payload; the message stays null.
     */
    public ChannelSubscribeEvent(IChannel subscriptionChannel, String subscriber) {
        this(subscriptionChannel, null, subscriber);
    }

    public IChannel getChannel() {
        return channel;
    }
}
