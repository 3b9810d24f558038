/*
 * Generic contract that supplies an Axis2 message formatter and builder pair, each selected from a
 * given message context.
 */
package com.zallador.cloudstreams;

import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.MessageFormatter;

/**
 * Common interface for the formatter/builder providers
 * 
 */
public interface IFormatterBuilderProvider<B extends Builder, F extends MessageFormatter> {
	/**
	 * Returning type parameter F lets callers get the concrete formatter type without casting.
	 */
	F getFormatter(final MessageContext tgtMsgCtx);
	
	/**
	 * Returning type parameter B likewise gives callers the concrete builder type.
	 */
	B getBuilder(final MessageContext msgCtx);
}
