package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import org.apache.commons.lang.StringUtils;

/**
 * Enum holding the token refresh call contents types
 */
public enum OAuthTokenRefreshRequestTypes implements ICloudStreamsLogger {
	QUERYSTRING("0105.0074"), POSTBODY("0105.0075"), ESB("0105.0076");

	String msgKey;
	
	/**
	 * Creates a request type whose display text comes from the given message key.
	 * 
	 * @param msgKey
	 */
	OAuthTokenRefreshRequestTypes(String msgKey) {
		this.msgKey = msgKey;
	}
	
	@Override
	public String toString() {
		// Looks up the localized text on every call, so the text follows the message resource
		// rather than the constant name.
		return SESSION_MANAGEMENT_LOG_RES.newMessage(msgKey).getMessage();
	}
	
	
	/**
	 * Returns the type with the given constant name, or null if there is none.
	 */
	public static OAuthTokenRefreshRequestTypes get(String destType) {
		OAuthTokenRefreshRequestTypes type = null;
		if (StringUtils.isNotEmpty(destType)) {
			try {
				// valueOf matches the exact, case-sensitive constant name, not the text from
				// toString.
				type = OAuthTokenRefreshRequestTypes.valueOf(destType);
			} catch (IllegalArgumentException e) {
					//consume this exception .. we will return null value for type if no match
			}
		}
		
		return type;
	
	}
}
