package com.zallador.cloudstreams.streaming.api.events;

import com.zallador.cloudstreams.streaming.api.client.Message;

/**
 * The event holding the message that arrived on a meta-channel.
 * This can be the event that a channel subscription has been created or removed.
 * 
 * 
 * @param <T> the message type
 * 
 */
public class MetaSubscriptionEvent<T extends Message> extends Event<T> {
    /**
     * True when a channel subscription was removed, false when one was created.
     */
    boolean unsubscribe;

    public MetaSubscriptionEvent(String subscriber, boolean unsubscribe) {
        this(null, subscriber, unsubscribe);
    }

    public MetaSubscriptionEvent(T msg, String subscriber, boolean unsubscribe) {
        super(msg, subscriber);
        this.unsubscribe = unsubscribe;
    }

    public boolean isUnsubscribe() {
        return unsubscribe;
    }
}
