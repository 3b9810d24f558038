package com.zallador.cloudstreams.streaming.api.events;

import com.zallador.cloudstreams.streaming.api.client.Message;

/**
 * The event for a (dis-)connection received by the server
 * 
 * 
 * @param <T> the message type
 * 
 */
public class ConnectionEvent<T extends Message> extends Event<T> {
    /**
     * One class covers both directions: true for a disconnect, false for a connect.
     */
    boolean isDisconnect;

    public ConnectionEvent(T msg, String subscriber, boolean disconnect) {
        super(msg, subscriber);
        this.isDisconnect = disconnect;
    }

    public ConnectionEvent(String subscriber, boolean disconnect) {
        this(null, subscriber, disconnect);
    }

    public boolean isDisconnect() {
        return isDisconnect;
    }
}
