/*
 * Reports a session as expired once a fixed time has passed since login, however much the session
 * is used in between. The login time moves only when updateSessionTime is told the pool was reset,
 * and the expiry in milliseconds comes from setSessionExpiryTime.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

public class CloudStreamsFixedSessionManager implements CloudStreamsSessionManager {

	private long loginTime;
	private String timeoutType = null;
	private long sessionExpiryTime;

	public CloudStreamsFixedSessionManager() {
		this.timeoutType = SESSION_TIMEOUT_FIXED;
		this.loginTime = 0;
		this.sessionExpiryTime = 0;
		ICloudStreamsLogger.connectionLogger.trace("0502.0207");
	}

	@Override
	public boolean isSessionValid() throws DetailedException {
		boolean retStatus = false;

		long currTime = System.currentTimeMillis();

		ICloudStreamsLogger.connectionLogger.trace("0502.0208", currTime);
		ICloudStreamsLogger.connectionLogger.trace("0502.0209", loginTime);
		// The expiry is logged in whole minutes, for example 1,800,000 ms shows as 30.
		ICloudStreamsLogger.connectionLogger.trace("0502.0210", sessionExpiryTime / 1000 / 60);

		// Zero counts as unset here, so updateSessionTime(true) and a positive expiry must both
		// come before the first check, or it throws.
		if (currTime <= 0 || loginTime <= 0 || sessionExpiryTime <= 0) {
			String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0206").getMessage();
			throw new DetailedException(msg);
		} else {
			// Example: login at 1,000,000, now 2,900,000, expiry 1,800,000 gives an elapsed time
			// of 1,900,000 ms, which is over the expiry, so the result is false.
			if ((currTime - loginTime) > sessionExpiryTime) {
				retStatus = false;
				ICloudStreamsLogger.connectionLogger.trace("0502.0203");
			} else {
				retStatus = true;
				ICloudStreamsLogger.connectionLogger.trace("0502.0204");
			}
		}
		return retStatus;
	}

	@Override
	public void updateSessionTime(boolean isPoolReset) {
		if (isPoolReset) {
			this.loginTime = System.currentTimeMillis();
			ICloudStreamsLogger.connectionLogger.trace("0502.0211", this.loginTime);
		}
	}

	@Override
	public void setSessionExpiryTime(long sessionExpiryTime) {
		this.sessionExpiryTime = sessionExpiryTime;
	}

	@Override
	public String getTimeoutType() {
		return timeoutType;
	}

}
