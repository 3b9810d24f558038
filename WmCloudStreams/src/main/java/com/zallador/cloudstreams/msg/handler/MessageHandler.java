package com.zallador.cloudstreams.msg.handler;

import org.apache.axiom.om.OMElement;

/**
 * Message(JSON/non-JSON) payload request/response transformation
 * 
 */
public interface MessageHandler {

	/**
	 * Whether to exclude root element(first level element which is directly
	 * under body) in the payload
	 * 
	 * @return
	 */
	public boolean excludeRoot();

	/**
	 * process message payload envelop
	 * 
	 * @param payloadEnvelop
	 * @return
	 */
	public OMElement process(OMElement payloadEnvelop);
}
