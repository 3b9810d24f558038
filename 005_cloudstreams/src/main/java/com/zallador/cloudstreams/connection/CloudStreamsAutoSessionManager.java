/*
 * Decides whether a login session may still be used, treating it as expired a fixed margin before
 * its configured expiry so that a reconnect happens before the real token lapses. The login time
 * moves only through updateSessionTime with a pool-reset flag, and the expiry in milliseconds
 * comes from setSessionExpiryTime. isSessionValid compares the time elapsed since login with the
 * shortened expiry.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

public class CloudStreamsAutoSessionManager implements CloudStreamsSessionManager {

	private long loginTime;
	private String timeoutType = null;
	private long sessionExpiryTime;

	/**
	 * Margin in milliseconds that isSessionValid subtracts from the expiry, so the session reads
	 * as invalid this long before the token itself runs out.
	 */
	public static final long REFERESH_TOKEN_WAIT_TIME = 20000; // 20 seconds

	public CloudStreamsAutoSessionManager() {
		this.timeoutType = SESSION_TIMEOUT_AUTO;
		this.loginTime = 0;
		this.sessionExpiryTime = 0;
		ICloudStreamsLogger.connectionLogger.trace("0502.0229", "Initialized the auto session manager ...");
	}

	@Override
	public boolean isSessionValid() throws DetailedException {
		boolean retStatus = false;
		long currTime = System.currentTimeMillis();
		ICloudStreamsLogger.connectionLogger.trace("0502.0229", "The current time in auto session manager is " + currTime);
		ICloudStreamsLogger.connectionLogger.trace("0502.0229", "The login time in auto session manager was " + loginTime);
		ICloudStreamsLogger.connectionLogger.trace("0502.0229",
				"The session expiry time in auto session manager is " + sessionExpiryTime);
		// Unlike the fixed and idle managers, a zero login time or zero expiry is accepted and
		// only negative values throw. With loginTime still 0, the elapsed time is the whole clock
		// value, so the session reads as invalid unless the expiry exceeds it.
		if (currTime <= 0 || loginTime < 0 || sessionExpiryTime < 0) {
			String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0206").getMessage();
			throw new DetailedException(msg);
		} else {
			ICloudStreamsLogger.connectionLogger.trace("0502.0229",
					"The actual token will expire in  " + (sessionExpiryTime - (currTime - loginTime)) + " milli seconds");
			// Adjusting the session expiry time to make sure we reconnect
			// before the actual token expires
			Long tempSessionExpiryTime = (sessionExpiryTime > REFERESH_TOKEN_WAIT_TIME)
					? (sessionExpiryTime - REFERESH_TOKEN_WAIT_TIME) : 0;
			ICloudStreamsLogger.connectionLogger.trace("0502.0229", "The CloudStreams server will refresh the token "
					+ REFERESH_TOKEN_WAIT_TIME + " milli seconds before the actual token expires.");
			// Example: an expiry of 3,600,000 ms gives a limit of 3,580,000 ms. An expiry of
			// 15,000 ms is not above the margin, so the limit becomes 0 and any positive elapsed
			// time is invalid.
			if ((currTime - loginTime) > tempSessionExpiryTime) {
				retStatus = false;
				ICloudStreamsLogger.connectionLogger.trace("0502.0203");
			} else {
				retStatus = true;
				ICloudStreamsLogger.connectionLogger.trace("0502.0204");
			}
		}
		return (retStatus);
	}

	@Override
	public void updateSessionTime(boolean isPoolReset) {
		// The login time moves only on a pool reset, so ordinary use of the connection never
		// extends the session.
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
