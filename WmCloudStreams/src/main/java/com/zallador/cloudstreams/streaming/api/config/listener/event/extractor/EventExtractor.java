/*
 * Contract for turning one raw event string into attributes keyed by name.
 */
package com.zallador.cloudstreams.streaming.api.config.listener.event.extractor;

import com.zallador.cloudstreams.streaming.api.exceptions.EventProcessingException;

import java.util.Map;

public interface EventExtractor {
	public Map<String, Attribute> extract(String sourceEvent) throws EventProcessingException;
}
