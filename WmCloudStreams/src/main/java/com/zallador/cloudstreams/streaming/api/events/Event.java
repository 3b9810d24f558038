package com.zallador.cloudstreams.streaming.api.events;

import com.zallador.cloudstreams.streaming.api.client.Message;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.AttributeExtractor;
import com.zallador.cloudstreams.streaming.api.config.listener.event.processor.Processor;

import java.util.Map;

/**
 * A representation of an event received from a Streaming Provider.
 *
 * @param <M>
 * The type representing the incoming message that is received from the Streaming Provider.
 * @see com.zallador.cloudstreams.streaming.api.client.Message
 */
public abstract class Event<M extends Message> 
{
	/**
	 * Set once at construction from the wall clock and never changed by any setter, so
	 * getInstant() reports when this object was created.
	 */
	long timestamp;
	M message;
	String subscriber;
	AttributeExtractor attributeExtractor;
	/**
	 * Either processor map may stay null; AbstractChannelListener treats a null map as "no stage"
	 * and continues processing.
	 */
	Map<String, Processor> preprocessors;
	Map<String, Processor> postprocessors;
	
	public static final String STATUS_RECEIVED = "RECEIVED";

	protected Event()
	{
		// The no-argument form leaves the message null but sets the subscriber to an empty string
		// rather than null.
		this(null, "");
	}
	
	protected Event(M msg, String subscriber)
	{
		this.subscriber = subscriber;
		this.message = msg;
		this.timestamp = System.currentTimeMillis();
	}
	
	/**
	 * Gets the {@link Event}'s message.
	 * 
	 * @return The {@link Message} associated to this {@link Event}.
	 * 
	 * @see #setMessage(Message)
	 */
	public M getMessage() {
		return this.message;
	}
	
    /**
     * Sets the {@link Event}'s message.
     * 
     * @param msg The message to be set and to be associated to this {@link Event}.
     * 
     * @see #getMessage()
     */
	public void setMessage(M msg) 
	{
		this.message = msg;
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

	public AttributeExtractor getAttributeExtractor() {
		return attributeExtractor;
	}

	public void setAttributeExtractor(AttributeExtractor attributeExtractor) {
		this.attributeExtractor = attributeExtractor;
	}

	public Map<String, Processor> getPreprocessors() {
		return preprocessors;
	}

	public void setPreprocessors(Map<String, Processor> preprocessors) {
		this.preprocessors = preprocessors;
	}

	public Map<String, Processor> getPostprocessors() {
		return postprocessors;
	}

	public void setPostprocessors(Map<String, Processor> postprocessors) {
		this.postprocessors = postprocessors;
	}
}
