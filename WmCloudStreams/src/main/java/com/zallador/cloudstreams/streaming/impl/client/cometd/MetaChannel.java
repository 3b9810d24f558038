/*
 * Maps each Bayeux meta channel to its path; CometdClient attaches one listener for every constant
 * in values().
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

/**
 * Bayeux meta channels.
 */
public enum MetaChannel {
	HANDSHAKE("/meta/handshake"),
	CONNECT("/meta/connect"),
	DISCONNECT("/meta/disconnect"),
	SUBSCRIBE("/meta/subscribe"),
	UNSUBSCRIBE("/meta/unsubscribe");
	String channelId;

	private MetaChannel(String channelId) {
		this.channelId = channelId;
	}

	/**
	 * @return channelId
	 */
	public String getChannelId() {
		return channelId;
	}
}
