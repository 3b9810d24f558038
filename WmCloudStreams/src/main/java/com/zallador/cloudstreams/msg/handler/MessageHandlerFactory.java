/*
 * Picks the payload handler for a message. Each method reads the "messageType.finder" context
 * property and keeps it only if it is a MessageTypeFinder, otherwise null. The JSON formatter or
 * builder gets the JSON handler; anything else gets the default one. Response handlers also
 * receive the HTTP status code.
 */
package com.zallador.cloudstreams.msg.handler;

import com.zallador.pg.axis2.MessageTypeFinder;
import com.zallador.wsstack.json.JsonBuilder;
import com.zallador.wsstack.json.JsonFormatter;

import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.http.HTTPConstants;

public class MessageHandlerFactory {

	private MessageHandlerFactory() {

	}

	/**
	 * Create POST(request) message handler
	 * 
	 * @param messageFormatter
	 * @param msgCtx
	 * @return
	 */
	public static MessageHandler createRequestPayLoadHandler(
			MessageFormatter messageFormatter, MessageContext msgCtx) {

		// Stays null when the property is absent or of another type, and the handler is built with
		// null.
		MessageTypeFinder resourceDetails = null;
		Object resourceDetailsObj = msgCtx
				.getProperty("messageType.finder");
		if (resourceDetailsObj instanceof MessageTypeFinder) {
			resourceDetails = (MessageTypeFinder) resourceDetailsObj;
		}

		if (messageFormatter instanceof JsonFormatter) {
			return new JSONRequestMessageHandler(resourceDetails);
		}

		return new DefaultRequestMessageHandler(resourceDetails);
	}

	/**
	 * Create POST Response message handler
	 * 
	 * @param messageBuilder
	 * @param msgCtx
	 * @return
	 */
	public static MessageHandler createResponsePayLoadHandler(
			Builder messageBuilder, MessageContext msgCtx) {
		MessageTypeFinder resourceDetails = null;
		Object resourceDetailsObj = msgCtx
				.getProperty("messageType.finder");
		if (resourceDetailsObj instanceof MessageTypeFinder) {
			resourceDetails = (MessageTypeFinder) resourceDetailsObj;
		}

		// Falls back to 200 when the status property is missing or is not an Integer.
		int responseCode = 200;
		Object statusCodeObj = msgCtx
				.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
		if (statusCodeObj instanceof Integer) {
			responseCode = (Integer) statusCodeObj;
		}

		if (messageBuilder instanceof JsonBuilder) {
			return new JSONResponseMessageHandler(resourceDetails, responseCode);
		}

		return new DefaultResponseMessageHandler(resourceDetails, responseCode);
	}
}
