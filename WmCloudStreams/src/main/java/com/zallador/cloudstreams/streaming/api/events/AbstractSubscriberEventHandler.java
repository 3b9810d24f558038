package com.zallador.cloudstreams.streaming.api.events;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

/**
 * An abstract event handler class for a subscriber of the
 * {@link EventBus}
 * 
 * 
 */
public abstract class AbstractSubscriberEventHandler implements ICloudStreamsLogger {
    /** The subscriber name **/
    protected String subscriber;

    /**
     * The name is stored as given; null is not rejected.
     */
    protected AbstractSubscriberEventHandler(String subscriber) {
        this.subscriber = subscriber;
    }

    public String getSubscriber() {
        return subscriber;
    }
}
