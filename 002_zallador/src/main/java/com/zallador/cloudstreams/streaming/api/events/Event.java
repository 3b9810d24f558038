/*
 * Base for events that carry an optional message, the subscriber name they concern and the instant
 * they were made; the no-argument form uses a null message and an empty subscriber.
 */
package com.zallador.cloudstreams.streaming.api.events;

import com.zallador.cloudstreams.streaming.api.client.Message;

/**
 * The abstract root event class
 * 
 * 
 * @param <M> the message type
 * 
 */
public abstract class Event<M extends Message> {

    long timestamp;
    M message;
    String subscriber;

    protected Event() {
        this(null, "");
    }

    protected Event(M msg, String subscriber) {
        this.subscriber = subscriber;
        this.message = msg;
        // System.nanoTime is only comparable with other nanoTime readings in the same JVM, so
        // getInstant fits ordering or elapsed time, not calendar dates.
        this.timestamp = System.nanoTime();
    }

    public M getMessage() {
        return message;
    }

    public void setMessage(M message) {
        this.message = message;
    }

    public long getInstant() {
        return timestamp;
    }

    public String getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(String subscriber) {
        this.subscriber = subscriber;
    }
}
