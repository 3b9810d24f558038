/*
 * Selects which default processor set ProcessorFactory builds: pre or post.
 */
package com.zallador.cloudstreams.streaming.api.config.listener.event.processor;

public enum ProcessType {
	PREPROCESS, POSTPROCESS;
}
