/*
 * Describes one subscriber for JAXB persistence: its name, whether it is enabled, the provider
 * config it uses, a channel, and a list of destinations of several subclass types. Error-handling
 * settings live in a separate ErrorEventEsbServiceDestination. The retry-count and callback
 * accessors here pass straight through to that object.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * XmlSeeAlso registers the destination and channel subclasses with the JAXB context, so the
 * destinations list can be read and written as those concrete types.
 */
@XmlType(name = "SubscriberConfigType")
@XmlRootElement(name = "subscriber")
@XmlSeeAlso({EsbServiceDestination.class, ErrorEventEsbServiceDestination.class,
        JournalLogDestination.class, DefaultChannel.class})
public class SubscriberConfig {

    boolean isEnabled;
    ErrorEventEsbServiceDestination errorEventEsbDestinationConfig;

    // The name is this subscriber's XML ID, which other elements can point to.
    @XmlID
    String name;
    // Written as a reference to the provider's XML ID rather than as a nested copy. On reading, it
    // resolves to the provider object whose ID matches.
    @XmlIDREF
    ProviderConfig providerConfig;
    @XmlElement
    DefaultChannel channel;
    // Each destination is written as its own root element, such as esbService, inside a
    // destinations wrapper. When reading, the element name selects the subclass.
    @XmlElementRef
    @XmlElementWrapper(name = "destinations")
    List<Destination> destinations;
    // Not persisted, so it reads back as false after unmarshalling.
    @XmlTransient
    boolean initAsync = false;

    public boolean isInitAsync() {
        return initAsync;
    }

    public void setInitAsync(boolean initAsync) {
        this.initAsync = initAsync;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProviderConfig getProviderConfig() {
        return providerConfig;
    }

    public void setProviderConfig(ProviderConfig providerConfig) {
        this.providerConfig = providerConfig;
    }

    public DefaultChannel getChannel() {
        return channel;
    }

    public void setChannel(DefaultChannel channel) {
        this.channel = channel;
    }

    public List<Destination> getDestinations() {
        // Created on first access, so callers can add to the returned list even when no
        // destinations were loaded.
        if (destinations == null) {
            destinations = new ArrayList<Destination>();
        }
        return destinations;
    }

    public boolean isErrorHandlerEnabled() {
        // Returns false when no error-event destination is set. The other error accessors below
        // assume one has already been supplied through setErrorHandlerCallbackDestination.
        if (errorEventEsbDestinationConfig != null) {
            return errorEventEsbDestinationConfig.isErrorHandlerEnabled();
        }
        return false;
    }

    public void setErrorHandlerEnabled(boolean enabled) {
        errorEventEsbDestinationConfig.setErrorHandlerEnabled(enabled);
    }

    public ErrorEventEsbServiceDestination getErrorEventESBServiceDestination() {
        return errorEventEsbDestinationConfig;
    }

    public void setErrorHandlerCallbackDestination(ErrorEventEsbServiceDestination destinationConfig) {
        this.errorEventEsbDestinationConfig = destinationConfig;

    }

    public int getRetryCount() {
        return errorEventEsbDestinationConfig.getRetryCount();
    }

    public void setRetryCount(int retryCount) {
        errorEventEsbDestinationConfig.setRetryCount(retryCount);
    }

    public String getCallbackServiceName() {

        return errorEventEsbDestinationConfig.getCallbackServiceName();
    }

    public void setCallbackServiceName(String callbackServiceName) {

        errorEventEsbDestinationConfig.setCallbackServiceName(callbackServiceName);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SubscriberConfig");
        sb.append("{isEnabled=").append(isEnabled);
        sb.append(", name='").append(name).append('\'');
        sb.append(", channel=").append(channel);
        // A subscriber without a provider prints [] in place of the provider name.
        sb.append(", provider=").append(providerConfig != null ? providerConfig.getName() : "[]");
        sb.append(", destinations=[");
        if (destinations != null) {
            for (Destination dest : destinations) {
                // The list text opens with a '[', so the first entry gets no separator, while each
                // later entry follows a ']' and gets a comma. For example, destinations of types A
                // and B print as dest type[A], dest type[B].
                if (sb.charAt(sb.length() - 1) == ']') {
                    sb.append(", ");
                }
                sb.append("dest type[" + dest.getType() + "]");
            }
        }
        sb.append("], errorCallbackConfig=[").append(errorEventEsbDestinationConfig).append("]");
        sb.append('}');
        return sb.toString();
    }
}
