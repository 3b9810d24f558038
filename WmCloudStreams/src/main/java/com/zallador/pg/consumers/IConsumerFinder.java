package com.zallador.pg.consumers;

import org.apache.synapse.MessageContext;

/**
 * Finds the consumer application a request comes from, by the rule the message context carries
 * in pg.consumer.id.type.
 */
public interface IConsumerFinder {
	/**
	 * @return the consumer's name, or an empty string (or null) when no consumer matches
	 */
	public String findConsumer(MessageContext synCtx);
}
