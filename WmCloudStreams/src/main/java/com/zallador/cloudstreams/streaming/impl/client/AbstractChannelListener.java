/*
 * Turns an event's message content into named attributes and runs the event's pre-processor and
 * post-processor chains over those attributes. Both chains go through one shared loop that stops
 * at the first processor returning false and passes that verdict back to the caller.
 */
package com.zallador.cloudstreams.streaming.impl.client;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.IChannelListener;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.AttributeExtractor;
import com.zallador.cloudstreams.streaming.api.config.listener.event.processor.Processor;
import com.zallador.cloudstreams.streaming.api.events.Event;
import com.zallador.cloudstreams.streaming.api.exceptions.EventProcessingException;

import java.util.Collection;
import java.util.Map;

public abstract class AbstractChannelListener implements IChannelListener, ICloudStreamsLogger {

	@Override
	public Map<String, Attribute> extractAttributes(Event event) throws EventProcessingException {
		// Stays null when the event has no extractor, and that null is both logged and returned,
		// so later processors may receive a null map.
		Map<String, Attribute> attributes = null;
		AttributeExtractor ae = event.getAttributeExtractor();
		if (ae != null) {
			String content = getMessageContent(event);
			attributes = ae.extract(content);
		}

		streamingLogger.debug("9999.9999", "[" + event.getSubscriber()  + "]- Extracted event attributes \"" + attributes);
		return attributes;
	}
	
	@Override
	public boolean postprocess(Map<String, Attribute> attributes, Event event) {
		// Defaults to true, so an event without a post-processor map passes through as if every
		// processor had agreed to continue.
		boolean continueToProcess = true;
		
		if (event.getPostprocessors() != null) {
			streamingLogger.trace("9999.9999", "[" + event.getSubscriber()  + "]- " + "** POST-PROCESS:START **");
			
			continueToProcess = executeProcessors(event, attributes, event.getPostprocessors().values());
			
			streamingLogger.trace("9999.9999", "[" + event.getSubscriber()  + "]- " + "** POST-PROCESS:END **");
			
		}
		return continueToProcess;
	}
	
	@Override
	public boolean preprocess(Map<String, Attribute> attributes, Event event) {
		boolean continueToProcess = true;
		
		if (event.getPreprocessors() != null) {
			streamingLogger.trace("9999.9999", "[" + event.getSubscriber()  + "]- " + "** PRE-PROCESS:START **");
			
			continueToProcess = executeProcessors(event, attributes, event.getPreprocessors().values());
			
			streamingLogger.trace("9999.9999", "[" + event.getSubscriber()  + "]- " + "** PRE-PROCESS:COMPLETE **");
		}
		return continueToProcess;
	}
	
	private boolean executeProcessors(Event event, Map<String, Attribute> attributes, Collection<Processor> processors) {
		boolean continueToProcess = true;
		
		// Runs in the map's values() iteration order. With three processors where the second
		// returns false, the third is skipped and false is returned. An empty collection returns
		// true.
		for (Processor p : processors) {
			streamingLogger.debug("9999.9999", "[" + event.getSubscriber()  + "]- " + "Executing processor \"" + p.getName() + "\"");
			
			continueToProcess = p.process(attributes);
			
			streamingLogger.debug("9999.9999", "[" + event.getSubscriber()  + "]- " + "Continue to process: " + continueToProcess);
			if (!continueToProcess) {
				break;
			}
		}
		
		return continueToProcess;
	}
}
