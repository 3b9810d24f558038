/*
 * A request names its subscriber and the channel it targets, and carries the logging interface.
 */
package com.zallador.cloudstreams.streaming.api.client.request;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

public interface IStreamingRequest extends ICloudStreamsLogger
{
	String getSubscriberName();

	IChannel getChannel();
}
