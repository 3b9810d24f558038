/*
 * Parses an event as JSON. For each configured attribute in order, it reads the text at that
 * attribute's path into a fresh Attribute copy, and it fails on the first attribute that has no
 * value.
 */
package com.zallador.cloudstreams.streaming.api.config.listener.event.extractor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.exceptions.EventProcessingException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONAttributeExtractor extends AttributeExtractor {

	public JSONAttributeExtractor(List<Attribute> extractAttributes) {
		super(extractAttributes);
	}

	@Override
	public Map<String, Attribute> extract(String sourceEvent) {
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode rootNode;
		// Each call fills its own map of attribute copies; the configured attributes keep no
		// event's values.
		Map<String, Attribute> extracted = new LinkedHashMap<>();
		try {
			rootNode = objectMapper.readTree(sourceEvent);
			for (String attributeName : attributeMap.keySet()) {
				Attribute attribute = attributeMap.get(attributeName);
				// The path is a JSON Pointer: for {"data":{"id":42}} and path "/data/id" this
				// gives "42"; a missing path, or an object or array node, gives an empty string.
				String pathValue = rootNode.at(attribute.getPath()).asText();

				if (pathValue != null && !pathValue.isEmpty()) {
					Attribute extractedAttribute = new Attribute(attribute.getName(), attribute.getPath(), attribute.isId());
					extractedAttribute.setValue(pathValue);
					extracted.put(attributeName, extractedAttribute);
				} else {
					// Thrown inside the try, so the catch below wraps it once more before it
					// reaches the caller.
					throw new EventProcessingException(
							ICloudStreamsLogger.STREAMING_LOG_RES.newMessage("0103.0101", new Object[] {attributeName,sourceEvent}).getMessage());
				}
			}
		} catch (Exception e) {
			throw new EventProcessingException(e);
		}
		return extracted;
	}

}
