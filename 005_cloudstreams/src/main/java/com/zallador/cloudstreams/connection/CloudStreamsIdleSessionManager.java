/*
 * Reports a session as expired once it has gone unused for longer than the expiry, measured from
 * the last call to updateSessionTime. Every such call restarts the window, whatever the flag, and
 * the expiry in milliseconds comes from setSessionExpiryTime.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

public class CloudStreamsIdleSessionManager implements CloudStreamsSessionManager {

	private long lastActivityTime;
	private String timeoutType = null;
	private long sessionExpiryTime;

	public CloudStreamsIdleSessionManager() {
		this.timeoutType = SESSION_TIMEOUT_IDLE;
		this.lastActivityTime = 0;
		this.sessionExpiryTime = 0;
		ICloudStreamsLogger.connectionLogger.trace("0502.0205");
	}

	@Override
	public boolean isSessionValid() throws DetailedException {
		boolean retStatus = false;

		long currTime = System.currentTimeMillis();

		ICloudStreamsLogger.connectionLogger.trace("0502.0200", currTime);
		ICloudStreamsLogger.connectionLogger.trace("0502.0201", this.lastActivityTime);
		ICloudStreamsLogger.connectionLogger.trace("0502.0202", this.sessionExpiryTime / 1000 / 60);

		// A zero activity time means no update has happened yet, and that throws rather than
		// returning false.
		if (currTime <= 0 || lastActivityTime <= 0 || sessionExpiryTime <= 0) {
			String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0206").getMessage();
			throw new DetailedException(msg);
		} else {
			// Example: last activity at 5,000,000, now 5,500,000, expiry 600,000 gives 500,000 ms
			// of idle time, which is within the expiry, so the result is true.
			if ((currTime - this.lastActivityTime) > sessionExpiryTime) {
				retStatus = false;
				ICloudStreamsLogger.connectionLogger.trace("0502.0203");
			} else {
				retStatus = true;
				ICloudStreamsLogger.connectionLogger.trace("0502.0204");
			}
		}
		return retStatus;

	}

	/**
	 * The pool-reset flag is ignored; any call counts as activity and slides the idle window
	 * forward.
	 */
	@Override
	public void updateSessionTime(boolean isPoolReset) {
		this.lastActivityTime = System.currentTimeMillis();
	}

	public long getLastActivityTime() {
		return this.lastActivityTime;
	}

	@Override
	public void setSessionExpiryTime(long sessionExpiryTime) {
		this.sessionExpiryTime = sessionExpiryTime;
	}

	public String getTimeoutType() {
		return timeoutType;
	}

}
