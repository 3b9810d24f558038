/*
 * Reads Axis2 MessageContext properties to decide two things: whether a message belongs to a
 * non-preemptive authentication flow, and whether an HTTP error status should be passed on to the
 * client. isNonPrempScenario ORs two private checks. The first is a Boolean SKIP_EVENT_PUBLISH
 * property. The second requires an INCOMING AUTH_MODE, a CREDENTIALS_PASSED value of false, and a
 * WWW-Authenticate header in the transport headers. Because of short-circuiting, the header check
 * runs only when the first check is false.
 */
package com.zallador.pg.util;

import com.zallador.pg.mediators.AuthMode;

import java.net.HttpURLConnection;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.CommonsTransportHeaders;

public class AuthHelper {
	/**
	 * This method returns, whether the currently processed message is a
	 * mediator for a non preemptive flow, i.e. we try to make an unauthenticated
	 * request to the resource server.
	 * 
	 * @param ctx
	 * @return returns true for non preemtive flows
	 */
	private static boolean isNonPrempScenarioBasedOnNativeResponse(org.apache.axis2.context.MessageContext ctx) {
		boolean retVal = false;

		Object authModeProp = ctx.getProperty("AUTH_MODE");

		if (authModeProp instanceof AuthMode) {

			AuthMode authMode = (AuthMode) authModeProp;

			// An absent CREDENTIALS_PASSED property counts as credentials passed, so the header
			// check is skipped.
			boolean credentialsPassed = true;
			if (authMode == AuthMode.INCOMING) {
				Object credPassedProp = ctx.getProperty("CREDENTIALS_PASSED");
				if (credPassedProp != null) {
					credentialsPassed = (Boolean)credPassedProp;
				}
				if (!credentialsPassed && IsAuthenticateHeaderExistInResponse(ctx)) {
					retVal = true;
				}
			}
		}
		return retVal;
	}

	private static boolean IsAuthenticateHeaderExistInResponse(org.apache.axis2.context.MessageContext msgCtx) {
		boolean isNonPremptiveAuthHeaderExist = false;

		Object respHeaders = msgCtx.getProperty("TRANSPORT_HEADERS");
		// Only a CommonsTransportHeaders value is inspected; any other header object, or none,
		// gives false.
		if (respHeaders != null && respHeaders instanceof CommonsTransportHeaders) {
			CommonsTransportHeaders headers = (CommonsTransportHeaders) respHeaders;
			if(headers.containsKey("WWW-Authenticate")) {
				isNonPremptiveAuthHeaderExist = true;
			}
		}

		return isNonPremptiveAuthHeaderExist;
	}

	/**
	 * Returns the value of the SKIP_EVENT_PUBLISH property, which marks calls
	 * for which no event is to be sent.
	 * 
	 * @param ctx
	 * @return
	 */
	private static boolean isNonPrempScenarioBasedOnBasicAuthPolicy(org.apache.axis2.context.MessageContext ctx) {
		boolean returnVal = false;
		boolean skipEventPublish = false;
		Object skipEventPublishProp = null;

		// An absent property gives false, and a present Boolean is returned as it is.
		skipEventPublishProp = ctx.getProperty("SKIP_EVENT_PUBLISH");
		if (skipEventPublishProp != null) {
			skipEventPublish = (Boolean) skipEventPublishProp;
			returnVal = skipEventPublish;
		}

		return returnVal;
	}

    public static boolean isNonPrempScenario(org.apache.axis2.context.MessageContext ctx) {
    	return isNonPrempScenarioBasedOnBasicAuthPolicy(ctx) || isNonPrempScenarioBasedOnNativeResponse(ctx);
    }
    
    /**
     * When isClientCodeSendingEnabled is false, every code gives false. When it is true, for
     * example, 400 and 403 give true, 404 and 500 give false, and an unlisted code such as 200
     * reaches default and gives false.
     */
    public static boolean sendClientErrorCode(org.apache.axis2.context.MessageContext messageContext, int responseCode,
			boolean isClientCodeSendingEnabled) {

		if (isClientCodeSendingEnabled) {
			switch (responseCode) {
				case HttpURLConnection.HTTP_BAD_REQUEST:
				case HttpURLConnection.HTTP_FORBIDDEN:
					return true;
				case HttpURLConnection.HTTP_NOT_FOUND:
				case HttpURLConnection.HTTP_BAD_METHOD:
					return false;
				// Traced: an AUTH_MODE holding INCOMING returns true, any other AuthMode breaks
				// out and reaches the final return true, and a missing or non-AuthMode value
				// returns false.
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					Object authModeProp = messageContext.getProperty("AUTH_MODE");
					if (authModeProp instanceof AuthMode) {
						AuthMode authMode = (AuthMode) authModeProp;
						if (authMode == AuthMode.INCOMING) {
							return true;
						}
						break;
					}
					return false;
				case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
					return true;
				case HttpURLConnection.HTTP_GONE:
					return false;
				case HttpURLConnection.HTTP_REQ_TOO_LONG:
					return false;
				case HttpURLConnection.HTTP_LENGTH_REQUIRED:
					return false;
				case HttpURLConnection.HTTP_PRECON_FAILED:
					return true;
				case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
					return true;
				case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
					return true;
				case 416:
					return true;
				case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
					return true;
				case HttpURLConnection.HTTP_PROXY_AUTH:
					return true;
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
					return true;
				case HttpURLConnection.HTTP_CONFLICT:
					return true;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return false;
				case 417:
					return true;
				default:
					return false;
			}
			// Reached only through the break in the 401 case.
			return true;
		}
		return false;
	}

}
