/*
 * Pairs a subscriber's runtime state with free-text meta information about it, both kept as
 * mutable strings.
 */
package com.zallador.cloudstreams.client.common;

public class SubscriberRuntimeStateContext {

    /**
     * Stored as a string; the factory fills it with a SubscriberRuntimeState constant name such as
     * CONNECTED or DISCONNECTED, but any string can be set.
     */
    private String subscriberRuntimeState;

    private String subscriberRuntimeStateMetaInfo;

    public SubscriberRuntimeStateContext(String subscriberRuntimeState, String subscriberRuntimeStateMetaInfo) {
        this.subscriberRuntimeState = subscriberRuntimeState;
        this.subscriberRuntimeStateMetaInfo = subscriberRuntimeStateMetaInfo;
    }

    public String getSubscriberRuntimeState() {
        return subscriberRuntimeState;
    }

    public void setSubscriberRuntimeState(String subscriberRuntimeState) {
        this.subscriberRuntimeState = subscriberRuntimeState;
    }

    public String getSubscriberRuntimeStateMetaInfo() {
        return subscriberRuntimeStateMetaInfo;
    }

    public void setSubscriberRuntimeStateMetaInfo(String subscriberRuntimeStateMetaInfo) {
        this.subscriberRuntimeStateMetaInfo = subscriberRuntimeStateMetaInfo;
    }
}
