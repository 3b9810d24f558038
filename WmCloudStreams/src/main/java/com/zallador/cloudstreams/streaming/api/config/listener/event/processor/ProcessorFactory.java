/*
 * Builds processors for a listener: default sets by stage and listener mode, or single processors
 * by name. A non-blank service name yields a service-backed processor; otherwise the name must
 * match a built-in checker.
 */
package com.zallador.cloudstreams.streaming.api.config.listener.event.processor;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.impl.client.cometd.SubscribeEventListenerMode;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProcessorFactory {
	
	private static void addDefaultPostProcessors (SubscribeEventListenerMode currentProcessingMode, String listenerAlias, Map<String, Processor> processorMap) {
		
	}

	private static void addDefaultPreProcessors (SubscribeEventListenerMode currentProcessingMode, String listenerAlias, Map<String, Processor> processorMap) {
		// Multi-node listeners get the duplicate check and single-node listeners the primary-node
		// check, each stored under its name constant; any other mode adds nothing.
		if (SubscribeEventListenerMode.MULTINODE == currentProcessingMode) {
			ICloudStreamsLogger.STREAMING_LOG_RES.logger().info("9999.9999", "Adding DuplicateEventChecker pre processor for multi node listener "+listenerAlias);
			processorMap.put(Processor.PROCESSOR_NAME_DUPLICATE_CHECKER, new DuplicateEventChecker (listenerAlias));
		}
		else if (SubscribeEventListenerMode.SINGLENODE == currentProcessingMode) {
			ICloudStreamsLogger.STREAMING_LOG_RES.logger().info("9999.9999", "Adding DuplicateEventChecker pre processor for single node listener "+listenerAlias);
			processorMap.put(Processor.PROCESSOR_NAME_PRIMARY_PROCESSOR_NODE_CHECKER, new PrimaryProcessingNodeChecker (listenerAlias));
		}
	}

	public static Map<String, Processor> getDefaultProcessors(ProcessType processType, SubscribeEventListenerMode currentProcessingMode, String listenerAlias) {
		// Keeps insertion order, so iteration follows the order processors were added; a null or
		// unmatched stage returns this map empty.
		Map<String, Processor> processorMap = new LinkedHashMap<String, Processor>();
		if (ProcessType.PREPROCESS.equals(processType)) {
			addDefaultPreProcessors (currentProcessingMode, listenerAlias, processorMap);
		}
		else if (ProcessType.POSTPROCESS.equals(processType)) {
			addDefaultPostProcessors (currentProcessingMode, listenerAlias, processorMap);
		}
		return processorMap;
	}
	
	public static Processor getProcessor (String name, String listenerAlias) {
		// Names match ignoring case, so "duplicatechecker" works; an unknown name is logged as a
		// warning and yields null, which callers must handle.
		if (Processor.PROCESSOR_NAME_DUPLICATE_CHECKER.equalsIgnoreCase(name)) {
			return new DuplicateEventChecker (listenerAlias);
		}
		else if (Processor.PROCESSOR_NAME_PRIMARY_PROCESSOR_NODE_CHECKER.equalsIgnoreCase(name)) {
			return new PrimaryProcessingNodeChecker (listenerAlias);
		}
		else {
			ICloudStreamsLogger.STREAMING_LOG_RES.logger().warn("0103.0099",new Object[] {name});
			return null;
		}
	}
	
	public static Processor getProcessor (String name, String nsname, String listenerAlias) {
		// A blank nsname such as "  " falls back to the name lookup, while any non-blank nsname
		// builds a DefaultProcessor that calls that service.
		return StringUtil.isNullEmptyOrBlankString(nsname) ? getProcessor(name, listenerAlias) : new DefaultProcessor(name, nsname, listenerAlias);
	}

}
