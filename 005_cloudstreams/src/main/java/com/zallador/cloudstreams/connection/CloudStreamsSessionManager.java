/*
 * Common contract for session managers: check validity, record session time, take an expiry in
 * milliseconds and report which timeout constant the implementation uses.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.exception.DetailedException;

public interface CloudStreamsSessionManager {
	public static String SESSION_TIMEOUT_NONE = "none";
	public static String SESSION_TIMEOUT_FIXED = "fixed";
	public static String SESSION_TIMEOUT_IDLE = "idle";
	public static String SESSION_TIMEOUT_AUTO = "auto";

	public boolean isSessionValid() throws DetailedException;

	public void updateSessionTime(boolean isPoolReset);

	public void setSessionExpiryTime(long sessionExpiryTime);

	public String getTimeoutType();
}
