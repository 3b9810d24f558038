/*
 * Wraps another CometD request, prints the current time to standard output in the shared format
 * and then delegates invoke to the wrapped request.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Represents a request that tracks the time request leaves the connector.
 */
public class TimestampRequest extends AbstractCometRequest {

	public static final SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");

	AbstractCometRequest realReq;

	public TimestampRequest(AbstractCometRequest realReq) {
		this.realReq = realReq;
	}

	/**
	 * @see com.zallador.cloudstreams.streaming.impl.client.cometd.AbstractCometRequest#invoke(com.zallador.cloudstreams.streaming.impl.client.cometd.CometdClient)
	 */
	@Override
	public void invoke(CometdClient client) {
		Calendar instance = Calendar.getInstance();
		String outTime;
		// The formatter is a shared static SimpleDateFormat, which is not thread-safe, so
		// concurrent invokes format one at a time.
		synchronized (sdf) {
			outTime = sdf.format(instance.getTime());
		}
		System.out.println("Request out time: " + outTime);

		realReq.invoke(client);
	}
}
