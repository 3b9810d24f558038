package com.zallador.cloudstreams.streaming.api.events;

import com.zallador.cloudstreams.streaming.api.client.Message;

/**
 * The event holding the message that arrived during handshaking.
 * This can be the event that a connection is about to be established.
 * 
 * 
 * @param <T> the message type
 * 
 */

public class HandshakeEvent<T extends Message> extends Event<T> {
    public HandshakeEvent(T msg, String subscriber) {
        super(msg, subscriber);
    }

    /**
     * For a handshake step that carries no message; the message stays null.
     */
    public HandshakeEvent(String subscriber) {
        this(null, subscriber);
    }
}
