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
 * The Subscriber Configuration class. This class holds the configuration for a
 * subscriber. Note that a subscriber is associated to a provider
 * configuration {@link ProviderConfig}. The interface to ES and the
 * subscriptions is not part of this configuration.
 * 
 * 
 */
@XmlType(name = "SubscriberConfigType")
@XmlRootElement(name = "subscriber")
@XmlSeeAlso(value = {EsbServiceDestination.class, JournalLogDestination.class,
		DefaultChannel.class })
public class SubscriberConfig {

	// Package-info sets field access, so this flag is marshalled like the other unannotated
	// fields. StreamingConfigManager checks it to skip saving.
	boolean connectorSubscriber;

	/**
	 * Flag to enable the subscriber. If <code>true</code>, the subscriber using
	 * this configuration will run, otherwise not.
	 */
	boolean isEnabled;
	// The name is the XML ID, so it must be unique among all IDs in the document, provider IDs
	// included.
	@XmlID
	String name; // the unique name
	// Stored as the provider's ID string and resolved back to that provider object on load. The
	// provider must be in the same document.
	@XmlIDREF
	ProviderConfig providerConfig; // the reference to the provider config
	@XmlElement
	/** The channel that this subscriber will be subscribed on */
	DefaultChannel channel;
	// Each destination element is matched by its root element name. The subtypes listed in
	// @XmlSeeAlso make those names known to the context.
	@XmlElementRef
	@XmlElementWrapper(name = "destinations")
	/**
	 * The list of destinations where a consumed message will be routed to
	 * 
	 */
	List<Destination> destinations;

	// Not persisted, so the flag is false again after the config is reloaded.
	@XmlTransient
	/** 
	 * Flag whether the subscriber initialization will be done asynchronously
	 */
	boolean initAsync = false;
	
	/**
	 * Flag whether the subscriber is a listener
	 */
	boolean isListener = false;

	/**
	 * Indicates whether this cloud subscriber has the "listener" attribute
	 * enabled.
	 * 
	 * @return boolean true, if the "listener" attribute was activated for this
	 *         cloud subscriber, false - otherwise
	 */
	public boolean isListener() {
		return isListener;
	}

	/**
	 * Sets the boolean flag indicating whether this cloud subscriber is
	 * "isListener" (true) or not "isListener" (false).
	 * 
	 * @see #isListener()
	 * 
	 * @param isListener
	 */
	public void setListener(boolean isListener) {
		this.isListener = isListener;
	}

	/**
	 * @return the initAsync
	 */
	public boolean isInitAsync() {
		return initAsync;
	}

	/**
	 * @param initAsync the initAsync to set
	 */
	public void setInitAsync(boolean initAsync) {
		this.initAsync = initAsync;
	}

	/**
	 * @return the isEnabled
	 */
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * @param isEnabled the isEnabled to set
	 */
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the providerConfig
	 */
	public ProviderConfig getProviderConfig() {
		return providerConfig;
	}

	/**
	 * @param providerConfig the providerConfig to set
	 */
	public void setProviderConfig(ProviderConfig providerConfig) {
		this.providerConfig = providerConfig;
	}

	/**
	 * @return the channel
	 */
	public DefaultChannel getChannel() {
		return channel;
	}

	/**
	 * @param channel the channel to set
	 */
	public void setChannel(DefaultChannel channel) {
		this.channel = channel;
	}

	/**
	 * @return the destinations
	 */
	public List<Destination> getDestinations() {
		// Created lazily so callers can always add to it. It stays null after unmarshalling when
		// no destinations wrapper is present.
		if (destinations == null) {
			destinations = new ArrayList<Destination>();
		}
		return destinations;
	}

	/**
	 * @param connectorSubscriber the connectorSubscriber to set
	 */
	public void setConnectorSubscriber(boolean connectorSubscriber) {
		this.connectorSubscriber = connectorSubscriber;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SubscriberConfig");
		sb.append("{isEnabled=").append(isEnabled);
		sb.append(", name='").append(name).append('\'');
		sb.append(", channel=").append(channel);
		// Prints only the provider's name, or "[]" when there is none, not the whole provider
		// config.
		sb.append(", provider=").append(providerConfig != null ? providerConfig.getName() : "[]");
		sb.append('}');
		return sb.toString();
	}
}
