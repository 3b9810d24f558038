package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

/**
 * This class does the session management for fixed timeout strategy
  */
public class CloudStreamsFixedSessionManager implements CloudStreamsSessionManager {
	private String timeoutType = null;
	private long loginTime;
	private long sessionExpiryTime;
	/**
	 * Set only by isSessionValid, so the remaining time that getSessionExpiryTime reports is
	 * measured at the last validity check.
	 */
	private long currTime;

	/**
	 * Constructor. It initialize the values in respect to fixed timeout
	 * strategy
	 * 
	 */
	public CloudStreamsFixedSessionManager() {
		this.timeoutType = CloudStreamsSessionManager.SESSION_TIMEOUT_FIXED;
		this.loginTime = 0L;
		this.sessionExpiryTime = 0L;
		ICloudStreamsLogger.sessionManagementLogger.info("0105.0054",
				"Initialized the fixed session manager ...");
	}

	/**
	 * This method is to find whether the session assign for the deployed
	 * connection is valid or not. According to that it returns it state
	 * 
	 * @return boolean value denoting session is valid or not
	 * @throws DetailedException
	 *             if the session times are not initialized
	 */
	@Override
	public boolean isSessionValid() throws DetailedException {
		boolean retStatus = false;
		currTime = System.currentTimeMillis();
		//Debug statements to log
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
				"The current time in fixed session manager is " + currTime);
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
				"The login time in fixed session manager was " + loginTime);
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
				"The session expiry time in fixed session manager is " + sessionExpiryTime/1000/60);
		//time validation check
		if (currTime > 0L && loginTime > 0L && sessionExpiryTime >= 0L) {
			// Elapsed time equal to the expiry still counts as valid. With login at 1000 and
			// expiry 60000, the session is alive at 61000 and expired from 61001.
			if (currTime - loginTime > sessionExpiryTime) {
				// session is expired
				retStatus = false;
				ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
						"Detected the session as expired.....");
			} else {
				// session is still alive
				retStatus = true;
				ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054",
						"Detected the session as alive and will be expired in " + getSessionExpiryTime() );
			}
		} else {
			String msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES
					.newMessage("0105.0206").getMessage();
			throw new DetailedException(msg);
		}
		return retStatus;
	}

	/**
	 * This method is designed to update/reset the session related parameters
	 * for fixed timeout strategy
	 * 
	 * @param isPoolReset
	 *            A boolean value to find whether a new session is needed or not
	 */
	@Override
	public void updateSessionTime(boolean isPoolReset) {
		// With false nothing changes, so activity never extends a fixed session. Only a pool reset
		// restarts the clock.
		if (isPoolReset) {
			//Resetting the login time here after connecting to backend system
			loginTime = System.currentTimeMillis();
			ICloudStreamsLogger.sessionManagementLogger.trace("0105.0054",
					"Resetting the login time to " + "\""+loginTime+"\".");
		}
	}

	/**
	 * This method is to set the session expiry time
	 * 
	 * @param sessionExpiryTime
	 *            A long value to set the session expiry time in millisec
	 */
	@Override
	public void setSessionExpiryTime(long sessionExpiryTime) {
		
		this.sessionExpiryTime = sessionExpiryTime;
		ICloudStreamsLogger.sessionManagementLogger.trace("0105.0054",
				"Resetting the session expiring time to " + "\""+this.sessionExpiryTime+"\".");
	}

	/**
	 * This method returns the session time out strategy
	 * 
	 * @return A String value means the session time out strategy is fixed
	 */
	@Override
	public String getTimeoutType() {
		return timeoutType;
	}

	/**
	 * This method returns the session expiration time
	 * 
	 * @return A String describing the remaining session time in millisec and
	 *         in hours, minutes and seconds
	 */
	@Override
	public String getSessionExpiryTime() {
		Long expirytimeInMillis =  getExpirytimeInMillis();
		
		// All parts come from one millisecond value by truncating division. For example, 3723000
		// gives 1 Hour(s), 2 Minute(s) and 3 Second(s). A negative remainder gives negative parts.
		return String.format("%d Milliseconds or %d Hour(s), %d Minute(s) and %d Second(s).",
				expirytimeInMillis,
				Long.valueOf(expirytimeInMillis.longValue() / 1000L / 3600L),
				Long.valueOf(expirytimeInMillis.longValue() / 1000L / 60L % 60L),
				Long.valueOf(expirytimeInMillis.longValue() / 1000L % 60L)
				);
	}
	
	private Long getExpirytimeInMillis(){
		// Remaining time is the expiry minus the time since login. For example, expiry 600000,
		// login 100000 and current 250000 leave 450000.
		return sessionExpiryTime - (currTime - loginTime);
	}

}
