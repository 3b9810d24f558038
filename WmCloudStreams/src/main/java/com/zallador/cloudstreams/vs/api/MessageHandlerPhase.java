/*
 * Lists the four message-handling phases, each resolving its display name from a message resource
 * key once, when the constant is created; toString returns that resolved name rather than the
 * constant name.
 */
package com.zallador.cloudstreams.vs.api;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.LocalizedMessage;

public enum MessageHandlerPhase
{
	INBOUND_REQUEST("0301.0068"), OUTBOUND_REQUEST("0301.0069"), INBOUND_RESPONSE("0301.0070"), OUTBOUND_RESPONSE("0301.0071");

	private String localizedName = null;

	MessageHandlerPhase(String resourceKey)
	{
		LocalizedMessage lm = ICloudStreamsLogger.MSG_TRANSLATION_RES.newMessage(resourceKey);
		localizedName = lm.getMessage();
	}

	@Override
	public String toString()
	{
		return localizedName;
	}
}
