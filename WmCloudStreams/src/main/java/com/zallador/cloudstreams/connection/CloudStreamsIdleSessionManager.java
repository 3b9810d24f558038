package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

/**
 * This class does the session management for idle timeout strategy
 */
 
public class CloudStreamsIdleSessionManager implements CloudStreamsSessionManager{
	private String timeoutType = null;
	private long lastActivityTime;
	private long sessionExpiryTime;
	/**
	 * Set only by isSessionValid, so the remaining time that getSessionExpiryTime reports is
	 * measured at the last validity check.
	 */
	private long currTime;
	
	/**
	 * Constructor. It initialize the values in respect to idle timeout strategy
	 * 
	 */
	public CloudStreamsIdleSessionManager()
	{
		this.timeoutType = CloudStreamsSessionManager.SESSION_TIMEOUT_IDLE;
		this.lastActivityTime = 0L;
		this.sessionExpiryTime = 0L;
		ICloudStreamsLogger.sessionManagementLogger.info("0105.0054", 
				"Initialized the idle session manager ...");
	}
	/**
	 * This method is to find whether the session assign for the deployed connection 
	 * is valid or not. According to that it returns it state
	 * @return boolean value denoting session is valid or not
	 * @throws DetailedException - if the session times are not initialized
	 */
	@Override
	public boolean isSessionValid() throws DetailedException {
		boolean retStatus = false;
		currTime = System.currentTimeMillis();
		//Debug statements to log
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054", "The current time in idle session manager is " + currTime);
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054", "The last activity time in idle session manager was "+ lastActivityTime);
		ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054", "The session expiry time in idle session manager is "+ sessionExpiryTime/1000/60);
		// Here a zero expiry throws, unlike in the fixed manager. A last activity time never
		// stamped by updateSessionTime also throws.
		if(currTime > 0L && lastActivityTime > 0L && sessionExpiryTime > 0L)
		{
			// Measured from the last activity, not from login. With activity at 5000 and expiry
			// 60000, the session stays alive through 65000 and expires from 65001.
			if((currTime - lastActivityTime)>sessionExpiryTime)
			{
				//session is expired
				retStatus = false;
				ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054", "Session is expired and will be refreshed.");
			}
			else
			{
	//session is still alive
				retStatus = true;
				ICloudStreamsLogger.sessionManagementLogger.debug("0105.0054", 
						"Detected the session as alive and will be expired in " + getSessionExpiryTime());
			}
		}
		else
		{
			String msg = ICloudStreamsLogger.SESSION_MANAGEMENT_LOG_RES.newMessage("0105.0206").getMessage();
			throw new DetailedException(msg);
		}
		return retStatus;
	}
	/**
	 * This method is designed to update the last activity time for idle timeout strategy
	 * @param isPoolReset Not used; the last activity time is always updated
	 */
	@Override
	public void updateSessionTime(boolean isPoolReset) {
		// Every call restarts the idle window, whatever the flag, so each recorded activity pushes
		// expiry further out.
		this.lastActivityTime = System.currentTimeMillis();
	}
	/**
	 * This method returns the last activity time of the deployed connection pools.
	 * @return A long value means the last activity on the connection in millisec
	 */
	public long getLastActivityTime(){
		// Zero means updateSessionTime has never been called on this manager.
		return lastActivityTime;
	}
	/**
	 * This method is to set the session expiry time
	 * @param sessionExpiryTime A long value to set the session expiry time in millisec
	 */
	@Override
	public void setSessionExpiryTime(long sessionExpiryTime) {
		this.sessionExpiryTime = sessionExpiryTime;
		ICloudStreamsLogger.sessionManagementLogger.trace("0105.0054",
				"Resetting the session expiring time to " + "\""+this.sessionExpiryTime+"\".");
	}
	/**
	 * This method returns the session time out strategy
	 * @return A String value means the session time out strategy is idle
	 */
	@Override
	public String getTimeoutType() {
		return timeoutType;
	}
	/**
	 * This method returns the session expiration time
	 * @return A String describing the remaining session time in millisec and in hours, minutes and seconds
	 */
	@Override
	public String getSessionExpiryTime() {
		Long expirytimeInMillis =  getExpirytimeInMillis();
		
		return String.format("%d Milliseconds or %d Hour(s), %d Minute(s) and %d Second(s).",
				expirytimeInMillis,
				Long.valueOf(expirytimeInMillis.longValue() / 1000L / 3600L),
				Long.valueOf(expirytimeInMillis.longValue() / 1000L / 60L % 60L),
				Long.valueOf(expirytimeInMillis.longValue() / 1000L % 60L)
				);
	}	
	private Long getExpirytimeInMillis(){
		// For example, expiry 600000, last activity 100000 and current 400000 leave 300000.
		return sessionExpiryTime - (currTime - lastActivityTime);
	}

}
