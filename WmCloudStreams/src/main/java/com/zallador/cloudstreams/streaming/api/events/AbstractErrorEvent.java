package com.zallador.cloudstreams.streaming.api.events;

import com.zallador.cloudstreams.streaming.api.client.Message;

/**
 * An abstract error event
 * 
 * @param <M> the message type
 * @param <T> the error type
 * 
 */
public abstract class AbstractErrorEvent<M extends Message, T extends Throwable>
        extends Event<M> {

    T error;

    /**
     * Goes through Event's no-arg constructor, so the message is null and the subscriber is the
     * empty string.
     */
    protected AbstractErrorEvent(T error) {
        this.error = error;
    }

    protected AbstractErrorEvent(M msg, String subscriber, T error) {
        super(msg, subscriber);
        this.error = error;
    }

    public T getError() {
        return error;
    }
}
