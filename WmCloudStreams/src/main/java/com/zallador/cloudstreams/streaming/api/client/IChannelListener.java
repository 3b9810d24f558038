package com.zallador.cloudstreams.streaming.api.client;

import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.zallador.cloudstreams.streaming.api.events.Event;
import com.zallador.cloudstreams.streaming.api.exceptions.EventProcessingException;

import java.util.Map;

/**
 * The later methods take the attribute map that extractAttributes returns, so extraction comes
 * first for each event. getMessageContent is meant for after preprocess, process and postprocess
 * have all completed. Each step may throw EventProcessingException, and the two processor steps
 * also report success as a boolean.
 */
public interface IChannelListener {
	/**
	 * Extract attributes from the event and return the attribute map.
	 * 
	 * @param event The event from which the attributes are to be extracted.
	 * @return Map<String, Attribute> Attribute map.
	 * @throws EventProcessingException Throws this exception if any error occurs during the extraction of attributes.
	 * 
	 */
	public abstract Map<String, Attribute> extractAttributes(Event event) throws EventProcessingException;

	/**
	 * Run the configured pre-processors.
	 * 
	 * @param attributeMap The attribute map which will be passed to the processors.
	 * @param event The event which is to be passed to the processors.
	 * @return boolean Returns if pre-processing was successful.
	 * @throws EventProcessingException Throws this exception if any error occurs during the pre-processing.
	 * 
	 */
	public abstract boolean preprocess(Map<String, Attribute> attributeMap, Event event) throws EventProcessingException;

	/**
	 * Process the event and related information.
	 * 
	 * @param attributeMap The attribute map which is to be passed forward for processing.
	 * @param event The event which is yet to be processed.
	 * @throws EventProcessingException Throws this exception if any error occurs during the processing.
	 * 
	 */
	public abstract void process(Map<String, Attribute> attributeMap, Event event) throws EventProcessingException;

	/**
	 * Run the configured post-processors.
	 * 
	 * @param attributeMap The attribute map which will be passed to the processors.
	 * @param event The event which is to be passed to the processors.
	 * @return boolean Returns if post-processing was successful.
	 * @throws EventProcessingException Throws this exception if any error occurs during the post-processing.
	 * 
	 */
	public abstract boolean postprocess(Map<String, Attribute> attributeMap, Event event) throws EventProcessingException;

	/**
	 * Extracts the message content after all processing has been completed and converts the content into a string.
	 * 
	 * @param event The event which is yet to be processed.
	 * @return String The message.
	 * @throws EventProcessingException Throws this exception if any error occurs during the processing.
	 * 
	 */
	public abstract String getMessageContent(Event event) throws EventProcessingException;
}
