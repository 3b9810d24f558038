/*
 * Root of the streaming configuration XML. It holds the provider and subscriber lists inside
 * providers and subscribers wrapper elements.
 */
package com.zallador.cloudstreams.streaming.api.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "streamingConfig")
@XmlType(name="StreamingConfigType")
public class StreamingConfig {
    @XmlElementWrapper(name = "providers")
    @XmlElementRef List<ProviderConfig> providers;

    @XmlElementWrapper(name = "subscribers")
    @XmlElementRef List<SubscriberConfig> subscribers;

    public StreamingConfig() { }

    public List<ProviderConfig> getProviders() {
        // Lists are created on first access, so these getters never return null.
        // CopyOnWriteArrayList lets readers iterate while others add or remove, with each iterator
        // seeing a snapshot.
        if (providers == null) providers = new CopyOnWriteArrayList<>();
        return providers;
    }

    public List<SubscriberConfig> getSubscribers() {
        if (subscribers == null) subscribers = new CopyOnWriteArrayList<>();
        return subscribers;
    }
}
