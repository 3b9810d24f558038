/*
 * Contract for event processors: process returns true to let an event go on and false to stop it,
 * and getName is its key in processor maps. The constants name the built-in checkers, which
 * ProcessorFactory matches ignoring case.
 */
package com.zallador.cloudstreams.streaming.api.config.listener.event.processor;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Map;

public interface Processor {
	public static final String PROCESSOR_NAME_DUPLICATE_CHECKER = "DuplicateChecker";
	public static final String PROCESSOR_NAME_PRIMARY_PROCESSOR_NODE_CHECKER = "PrimaryProcessorNodeChecker";
	public static final WmJournalLogger logger = ICloudStreamsLogger.STREAMING_LOG_RES.logger();
	
	public String getName ();
	public boolean process (Map<String, Attribute> attributes);
}
