package com.zallador.pg.util;

import com.zallador.pg.mediators.AuthMode;

import java.net.HttpURLConnection;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.CommonsTransportHeaders;

/**
 * Static helpers that read authentication flags from Axis2 MessageContext properties.
 */
public class AuthHelper {

    /**
     * Determines if the authentication is non pre-emptive.
     * Authentication is considered non pre-emptive if the auth mode is
     * INCOMING, the client passed no credentials and the response contains
     * the WWW-Authenticate header.
     *
     * @param ctx  the MessageContext
     * @return     true if non pre-emptive case, false otherwise.
     */
    private static boolean isNonPrempScenarioBasedOnNativeResponse (MessageContext ctx)
    {
        boolean retVal = false;

        Object authModeProp = ctx.getProperty("AUTH_MODE");
        if (authModeProp instanceof AuthMode) {
            AuthMode authMode = (AuthMode) authModeProp;

            // Without the property, credentials are assumed to have been passed.
            boolean credentialsPassed = true;
                // Only INCOMING mode can count as non pre-emptive; every other AuthMode gives
                // false.
                if (authMode == AuthMode.INCOMING) {
                    Object credPassedProp = ctx.getProperty("CREDENTIALS_PASSED");
                    if (credPassedProp != null) {
                        // The cast unboxes a Boolean property value; a value of any other type
                        // fails the cast.
                        credentialsPassed = (boolean) credPassedProp;
                    }

                    if (credentialsPassed == false) {
                        if (IsAuthenticateHeaderExistInResponse(ctx)) {
                            // Server returned WWW-Authenticate header as no credentials were passed from client.
                            retVal = true;
                        }
                    }
                }
        }

        return retVal;
    }

    /**
     * Checks if the WWW-Authenticate header exists in the response
     *
     * @param msgCtx   the MessageContext
     *
     * @return             true if WWW-Authenticate exist in the response, false otherwise.
     */
    private static boolean IsAuthenticateHeaderExistInResponse (MessageContext msgCtx)
    {
        boolean isNonPremptiveAuthHeaderExist = false;
        // Headers of any type other than CommonsTransportHeaders count as having no
        // WWW-Authenticate header.
        Object respHeaders = msgCtx.getProperty("TRANSPORT_HEADERS");

        if (respHeaders != null) {
            if (respHeaders instanceof CommonsTransportHeaders) {
                CommonsTransportHeaders headers = (CommonsTransportHeaders) respHeaders;
                if (headers.containsKey("WWW-Authenticate")) {
                    isNonPremptiveAuthHeaderExist = true;
                }
            }
        }
        return  isNonPremptiveAuthHeaderExist;
    }

    /**
     * Returns the SKIP_EVENT_PUBLISH property as is.
     * An absent property gives false.
     */
    private static boolean isNonPrempScenarioBasedOnBasicAuthPolicy (MessageContext ctx) {
        boolean returnVal = false;
        boolean skipEventPublish = false;
        Object skipEventPublishProp=null;
        skipEventPublishProp = ctx.getProperty("SKIP_EVENT_PUBLISH");

        if (skipEventPublishProp != null) {
            skipEventPublish = (boolean)skipEventPublishProp;
            returnVal = skipEventPublish;
        }

        return returnVal;
    }

    public static boolean isNonPrempScenario (MessageContext ctx) {
        // The policy flag is checked first. The response-based check runs only when that flag is
        // false.
        return isNonPrempScenarioBasedOnBasicAuthPolicy(ctx) || isNonPrempScenarioBasedOnNativeResponse(ctx);
    }

    /**
     * Checks whether to send Client Error Code or not. We check whether the error code is a client error code to be sent, if handling of client error codes is requested.
     *
     * */
    public static boolean sendClientErrorCode (MessageContext ctx, int errorCode, boolean handleClientErrorCode) {
        boolean retVal = false;

        // When handling is not requested, the result is always false, whatever the code.
        if (handleClientErrorCode) {
            // Within 400–417, codes 404, 405, 410, 411 and 414 are never sent, and 401 only when
            // an AuthMode is in the context. Every code outside that range gives false.
            switch (errorCode) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    retVal = true; break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    Object authModeProp = ctx.getProperty("AUTH_MODE");
                    // Sent for any auth mode; without an auth mode it is not sent.
                    if (authModeProp instanceof AuthMode) {
                        retVal = true;
                    }
                    break;
                case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                    retVal = true; break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    retVal = true; break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    retVal = false; break;
                case HttpURLConnection.HTTP_BAD_METHOD:
                    retVal = false; break;
                case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                    retVal = true; break;
                case HttpURLConnection.HTTP_PROXY_AUTH:
                    retVal = true; break;
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    retVal = true; break;
                case HttpURLConnection.HTTP_CONFLICT:
                    retVal = true; break;
                case HttpURLConnection.HTTP_GONE:
                    retVal = false; break;
                case HttpURLConnection.HTTP_LENGTH_REQUIRED:
                    retVal = false; break;
                case HttpURLConnection.HTTP_PRECON_FAILED:
                    retVal = true; break;
                case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                    retVal = true; break;
                case HttpURLConnection.HTTP_REQ_TOO_LONG:
                    retVal = false; break;
                case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                    retVal = true; break;
                case 416:
                    retVal = true; break;
                case 417:
                    retVal = true; break;
                default:
                    retVal = false; break;
            }
        }

        return retVal;
    }
}
