package com.zallador.cloudstreams.streaming.impl.client.cometd;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;

/**
 * CometD extension for durable streaming: it sends, with every subscription, the replay ID from
 * which events of the channel are to be delivered ("ext":{"replay":{channel:replayId}}), and
 * follows the replay ID of every event received so that a later subscription resumes after it.
 * Replay IDs -1 (new events only) and -2 (all stored events) are the provider's own options; the
 * configured option (-1 to -4) is kept apart from the current replay ID.
 */
public class ReplayExtension implements ClientSession.Extension {

	private static final String EXTENSION_NAME = "replay";
	private static final String EVENT_KEY = "event";
	private static final String REPLAY_ID_KEY = "replayId";

	private final ConcurrentMap<String, Long> dataMap = new ConcurrentHashMap<>();
	private volatile Long replayId;
	private volatile Long configReplayID;

	public ReplayExtension() {
	}

	/**
	 * Registers the channel with the current replay ID; a channel already registered gets the
	 * current replay ID again.
	 */
	public void init(String channel) {
		if (channel != null && replayId != null) {
			dataMap.put(channel, replayId);
		}
	}

	public Long getReplayId() {
		return replayId;
	}

	public void setReplayId(Long replayId) {
		this.replayId = replayId;
	}

	public Long getConfigReplayID() {
		return configReplayID;
	}

	public void setConfigReplayID(Long configReplayID) {
		this.configReplayID = configReplayID;
	}

	public ConcurrentMap<String, Long> getDataMap() {
		return dataMap;
	}

	@Override
	public boolean rcv(ClientSession session, Message.Mutable message) {
		Long received = extractReplayId(message);
		String channel = message.getChannel();
		if (received != null && channel != null && dataMap.containsKey(channel)) {
			dataMap.put(channel, received);
		}
		return true;
	}

	@Override
	public boolean sendMeta(ClientSession session, Message.Mutable message) {
		String channel = message.getChannel();
		if (Channel.META_HANDSHAKE.equals(channel)) {
			message.getExt(true).put(EXTENSION_NAME, Boolean.TRUE);
		} else if (Channel.META_SUBSCRIBE.equals(channel)) {
			message.getExt(true).put(EXTENSION_NAME, new HashMap<>(dataMap));
		}
		return true;
	}

	// The replay ID is read from data.event.replayId.
	private static Long extractReplayId(Message message) {
		Map<String, Object> data = message.getDataAsMap();
		if (data == null) {
			return null;
		}
		Object event = data.get(EVENT_KEY);
		if (event instanceof Map) {
			Object id = ((Map<?, ?>) event).get(REPLAY_ID_KEY);
			if (id instanceof Number) {
				return ((Number) id).longValue();
			}
			if (id instanceof String) {
				try {
					return Long.valueOf((String) id);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}
}
