package com.zallador.cloudstreams.streaming.api.events.http;

import com.zallador.cloudstreams.streaming.api.client.Message;
import com.zallador.cloudstreams.streaming.api.events.Event;

/**
 * Posted when a streaming HTTP request receives its response status line.
 */
public class HttpResponseStatusEvent extends Event<HttpResponseStatusEvent.StatusMessage> {

	public HttpResponseStatusEvent(StatusMessage msg, String subscriber) {
		super(msg, subscriber);
	}

	/**
	 * The status line: status code, reason phrase and protocol version, also held as the map
	 * entries "status", "reason" and "version".
	 */
	public static class StatusMessage extends Message {

		private static final long serialVersionUID = 1L;

		public StatusMessage(int status, String reason, String version) {
			put("status", status);
			put("reason", reason);
			put("version", version);
		}

		public int getStatus() {
			return (Integer) get("status");
		}

		public String getReason() {
			return (String) get("reason");
		}

		public String getVersion() {
			return (String) get("version");
		}

		// For example "HTTP/1.1 200 OK"; an empty version is left out.
		@Override
		public String toString() {
			String version = getVersion();
			String reason = getReason();
			StringBuilder sb = new StringBuilder();
			if (version != null && !version.isEmpty()) {
				sb.append(version).append(' ');
			}
			sb.append(getStatus());
			if (reason != null && !reason.isEmpty()) {
				sb.append(' ').append(reason);
			}
			return sb.toString();
		}
	}
}
