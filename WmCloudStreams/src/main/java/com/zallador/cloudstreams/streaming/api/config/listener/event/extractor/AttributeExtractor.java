/*
 * Holds the configured attributes keyed by name in list order and leaves parsing an event to
 * subclasses; getIdAttributes picks out those flagged as id.
 */
package com.zallador.cloudstreams.streaming.api.config.listener.event.extractor;

import com.zallador.cloudstreams.streaming.api.exceptions.EventProcessingException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AttributeExtractor implements EventExtractor {
	protected Map<String, Attribute> attributeMap = new LinkedHashMap<>();

	public AttributeExtractor(List<Attribute> attributes) {
		// A repeated name replaces the earlier attribute but keeps its first position; a null list
		// throws.
		for (Attribute attribute : attributes) {
			attributeMap.put(attribute.getName(), attribute);
		}
	}

	@Override
	public abstract Map<String, Attribute> extract(String sourceEvent) throws EventProcessingException;

	public Map<String, Attribute> getIdAttributes() {
		Map<String, Attribute> idAttributeMap = new LinkedHashMap<>();
		for (String attributeName : attributeMap.keySet()) {
			Attribute attribute = attributeMap.get(attributeName);
			if (attribute.isId()) {
				idAttributeMap.put(attributeName, attribute);
			}
		}
		return idAttributeMap;
	}
}
