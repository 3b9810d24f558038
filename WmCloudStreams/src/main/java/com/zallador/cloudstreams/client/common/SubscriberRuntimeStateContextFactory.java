package com.zallador.cloudstreams.client.common;

import java.sql.Timestamp;

public class SubscriberRuntimeStateContextFactory {

    /**
     * Simple util which returns instance of SubscriberRuntimeStateContext based on passed in params.
     *
     * @param subscriberRuntimeState runtime state of subscriber.
     * @param listenerRuntimeMetaInfo runtime metainfo about subscriber.
     *
     * @return instance of SubscriberRuntimeStateContext.
     */
    public static SubscriberRuntimeStateContext get(SubscriberRuntimeState subscriberRuntimeState, String listenerRuntimeMetaInfo) {
        // subscriberRuntimeState must not be null, because name() is called on it. The stored
        // string is the constant name, for example "RECONNECTING".
        return new SubscriberRuntimeStateContext(subscriberRuntimeState.name(), listenerRuntimeMetaInfo);
    }

    /**
     * Simple util which returns instance of SubscriberRuntimeStateContext representing disabled subscriber state.
     *
     * @return instance of SubscriberRuntimeStateContext.
     */
    public static SubscriberRuntimeStateContext getDisabledSubscriber() {
        // A disabled subscriber is reported as DISCONNECTED, which isSuspendedState treats as
        // suspended.
        return new SubscriberRuntimeStateContext(SubscriberRuntimeState.DISCONNECTED.name(), CloudstreamRuntimeGlobals.RUNTIME_DISABLED_SUBSCRIBER);
    }

    /**
     * Simple util which returns instance of SubscriberRuntimeStateContext representing enabled subscriber state.
     *
     * @return instance of SubscriberRuntimeStateContext.
     */
    public static SubscriberRuntimeStateContext getDefaultEnabledSubscriber() {
        // The meta info starts with the current time in Timestamp.toString form, yyyy-mm-dd
        // hh:mm:ss.fffffffff, so each call gives a different text.
        return new SubscriberRuntimeStateContext(SubscriberRuntimeState.CONNECTED.name(), new Timestamp(System.currentTimeMillis()).toString() + " : " + CloudstreamRuntimeGlobals.RUNTIME_SUBSCRIBED_TO_EVENTS);
    }
}
