/*
 * Decides whether an automatically managed login session is still usable by comparing the time
 * elapsed since the last login with the session expiry time minus a 20-second refresh margin.
 * Callers record a login with updateSessionTime(true) and set the lifetime with
 * setSessionExpiryTime. isSessionValid samples the clock into currTime, which getSessionExpiryTime
 * reuses, so the remaining-time text reflects the last validity check. Until a login is recorded
 * loginTime stays 0, so the elapsed time equals the current epoch millis and the session reads as
 * expired.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.util.concurrent.TimeUnit;

/**
 * The auto session manager.
 * 
 */
public class CloudStreamsAutoSessionManager implements CloudStreamsSessionManager {
	/**
	 * Epoch milliseconds of the last recorded login; 0 until updateSessionTime(true) is called.
	 */
	private long loginTime;
	private String timeoutType = null;
	/**
	 * Session lifetime in milliseconds, counted from loginTime.
	 */
	private long sessionExpiryTime;
	/**
	 * Clock value from the most recent isSessionValid call, shared with getExpirytimeInMillis.
	 */
	private long currTime;
	public final static long REFERESH_TOKEN_WAIT_TIME = 1000 * 20; // Refresh
																	// the token,
																	// 20
																	// seconds
																	// before the
																	// actual
																	// token
																	// expires.

	public CloudStreamsAutoSessionManager() {
		this.timeoutType = CloudStreamsSessionManager.SESSION_TIMEOUT_AUTO;
		loginTime = 0;
		sessionExpiryTime = 0;
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
				"Initialized the auto session manager ...");
	}

	public boolean isSessionValid() throws DetailedException {
		boolean retStatus = false;
		currTime = System.currentTimeMillis();
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
				"The current time in auto session manager is " + currTime);
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
				"The login time in auto session manager was " + loginTime);
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
				"The session expiry time in auto session manager is " + sessionExpiryTime);

		// A non-positive clock or a negative login or expiry value raises DetailedException
		// instead of returning false.
		if (currTime <= 0 || loginTime < 0 || sessionExpiryTime < 0) {
			String msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES
					.newMessage("0105.0206").getMessage();
			throw new DetailedException(msg);
		}

		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
				"The actual token will expire in  " + (sessionExpiryTime - (currTime - loginTime)) + " milli seconds");

		// Example: an expiry of 3,600,000 ms gives a limit of 3,580,000 ms, so 3,590,000 ms after
		// login the session reads as expired. An expiry of 20,000 ms or less gives 0, valid only
		// when no time has elapsed.
		Long tempSessionExpiryTime = sessionExpiryTime > REFERESH_TOKEN_WAIT_TIME
				? sessionExpiryTime - REFERESH_TOKEN_WAIT_TIME : 0;
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
				"The CloudStreams server will refresh the token, "
						+ TimeUnit.MILLISECONDS.toSeconds(REFERESH_TOKEN_WAIT_TIME)
						+ " seconds before the actual token expires.");

		if ((currTime - loginTime) > tempSessionExpiryTime) {
			retStatus = false;
			ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
					"Detected the session as expired.....");
		} else {
			retStatus = true;
			ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
					"Detected the session as alive and will be expired in " + getSessionExpiryTime());
		}

		return retStatus;
	}

	
	/**
	 * Only a pool reset moves loginTime; passing false changes nothing.
	 */
	public void updateSessionTime(boolean isPoolReset) {

		if (isPoolReset) {
			loginTime = System.currentTimeMillis();
			ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
					"Resetting the login time to \"" + loginTime + "\".");
		}
	}

	
	public void setSessionExpiryTime(long sessionExpiryTime) {
		this.sessionExpiryTime = sessionExpiryTime;
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
				"Resetting the session expiry time to \"" + this.sessionExpiryTime + "\".");
	}

	public String getTimeoutType() {
		return timeoutType;
	}

	/**
	 * Example: 3,580,000 ms left formats as 0 Hour(s), 59 Minute(s) and 40 Second(s); the figure
	 * uses currTime from the last isSessionValid call, so it can be negative.
	 */
	public String getSessionExpiryTime() {
		Long expirytimeInMillis = getExpirytimeInMillis();

		return String.format("%d Milliseconds or %d Hour(s), %d Minute(s) and %d Second(s).", expirytimeInMillis,
				expirytimeInMillis / 1000 / 3600, (expirytimeInMillis / 1000 / 60) % 60,
				(expirytimeInMillis / 1000) % 60);
	}

	/**
	 * Same margin rule as isSessionValid: remaining = (expiry minus 20,000, or 0) minus (currTime
	 * minus loginTime).
	 */
	private Long getExpirytimeInMillis() {
		Long tempSessionExpiryTime = sessionExpiryTime > REFERESH_TOKEN_WAIT_TIME
				? sessionExpiryTime - REFERESH_TOKEN_WAIT_TIME : 0;
		Long sessionTimeLeft = tempSessionExpiryTime - (currTime - loginTime);
		return sessionTimeLeft;
	}

}
