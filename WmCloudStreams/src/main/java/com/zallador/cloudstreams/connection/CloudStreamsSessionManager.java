package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.exception.DetailedException;

/**
 * This interface should handle the session management for both fixed and idle timeout strategy
 */

public interface CloudStreamsSessionManager {
/**
 * Session strategy is none.
 */
	public static final String SESSION_TIMEOUT_NONE = "none";
/**
 * Session strategy is fixed. i.e. the session is refreshed after a timeout period counted from the login,
 * regardless of any activity performed on the connection.
 */
	public static final String SESSION_TIMEOUT_FIXED = "fixed";
/**
 * Session strategy is idle. i.e. the session is refreshed after a timeout period counted from the last activity
 * performed on the connection.
 */
	public static final String SESSION_TIMEOUT_IDLE = "idle";
/**
 * Session strategy is auto.
 */
	public static final String SESSION_TIMEOUT_AUTO = "auto";
	
/**
 * This method is to find whether the session assign for the deployed connection 
 * is valid or not. According to that it returns it state
 * @return boolean value denoting session is valid or not
 */
	
	public boolean isSessionValid() throws DetailedException;
	
/**
 * This method is designed to update/reset the session related parameters as per concerned strategy.
 * @param isPoolReset A boolean value to find whether a new session is needed or not
 */
	
	public void updateSessionTime(boolean isPoolReset);
	
/**
 * This method is to set the session expiry time
 * @param sessionExpiryTime A long value to set the session expiry time
 */
	public void setSessionExpiryTime(long sessionExpiryTime);
	
/**
 * This method returns the session time out strategy
 * @return A String value means the session time out strategy
 */
	public String getTimeoutType();
	
/**
 * This method returns the session expiration time
 * @return A String describing the remaining session time
 */
	public String getSessionExpiryTime();
}
