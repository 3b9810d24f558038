/*
 * Maps a source type to an extractor: only the exact, case-sensitive "json" gives one, and any
 * other value, null included, gives null.
 */
package com.zallador.cloudstreams.streaming.api.config.listener.event.extractor;

import java.util.List;

public class AttributeExtractorFactory {

	private static final String SOURCE_TYPE_JSON = "json";
	
	public static AttributeExtractor getExtractor(String source, List<Attribute> extractAttributes) {
		if (SOURCE_TYPE_JSON.equals(source)) {
			return new JSONAttributeExtractor(extractAttributes);
		}
		return null;
	}
}
