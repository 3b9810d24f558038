/*
 * Works out the HTTP status code and message for an outgoing Axis2 response from its message
 * context, but only when the returned ResponseCode is queried. It starts from the context's status
 * property, or 200 if that is absent. For the case AuthHelper flags, it forces 401 with a Basic
 * challenge header. Otherwise it turns faults or failure reasons into 500, unless AuthHelper
 * decides a client error code should be sent. Both header helpers act only when the context's
 * OutTransportInfo is an AxisHttpResponse.
 */
package com.zallador.pg.axis2.transports;

import com.zallador.pg.util.AuthHelper;
import com.wm.app.b2b.server.wss.HTTPResponseCodeCallback;

import java.net.HttpURLConnection;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.server.AxisHttpResponse;

/**
 * This class is an implementation of the HTTPResponseCodeCallback interface. It tailors and optimize the HTTP response code 
 * that would be finally set on the outgoing http response.
 */
public class ISHTTPResponseCodeCallback implements HTTPResponseCodeCallback {

    /**
     * Passed to AuthHelper.sendClientErrorCode on every fault check; defaults to false until the
     * setter is called.
     */
    private boolean handleClientErrorCode = false;

    public void setHandleClientErrorCode(boolean handleClientErrorCode) {
        this.handleClientErrorCode = handleClientErrorCode;
    }

    @Override
    public HTTPResponseCodeCallback.ResponseCode getResponseCode(final MessageContext ctx) {
        return new HTTPResponseCodeCallback.ResponseCode() {
            @Override
            public int getResponseCode() {
                // Runs on every query and before the status is chosen, so the internal header map
                // header is removed even on the 401 path.
                removeWmresponseTransportHeader(ctx);

                int sc = HttpURLConnection.HTTP_OK;
                Object rspCode = ctx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
                // A missing or non-Integer status property leaves the default of 200.
                if (rspCode instanceof Integer) {
                    sc = ((Integer) rspCode).intValue();
                }
                if (AuthHelper.isNonPrempScenario(ctx)) {
                    addAuthenticateHeaderToResponse(ctx);
                    return HttpURLConnection.HTTP_UNAUTHORIZED;
                } else if (ctx.isDoingREST()) {
                    // For REST, only a fault with a success code becomes a server error,
                    // unless a client error code is to be sent.
                    if ((ctx.isFault() || (ctx.getFailureReason() != null))
                            && sc >= 200 && sc < 300
                            && !AuthHelper.sendClientErrorCode(ctx, sc,
                            handleClientErrorCode)) {
                        // Example: a REST fault carrying 200 becomes 500, while a REST fault
                        // already carrying 404 keeps 404.
                        sc = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    }
                } else if ((ctx.isFault() || (ctx.getFailureReason() != null))
                        && !AuthHelper.sendClientErrorCode(ctx, sc,
                        handleClientErrorCode)) {
                    // Unlike the REST branch, there is no success-range check here, so a fault
                    // carrying 404 also becomes 500 unless a client error code is to be sent.
                    sc = HttpURLConnection.HTTP_INTERNAL_ERROR;
                }

                return sc;
            }

            @Override
            public String getResponseMessage() {
                // Returns null when no status message property was set on the context.
                return (String) ctx
                        .getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
            }
        };
    }

    private void addAuthenticateHeaderToResponse(MessageContext msgCtx) {
        Object obj = msgCtx.getProperty("OutTransportInfo");
        if (obj instanceof AxisHttpResponse) {
            AxisHttpResponse responsehandler = (AxisHttpResponse) obj;
            responsehandler.addHeader("WWW-Authenticate",
                    "Basic Realm = 'Integration Server'");
        }
    }

    private void removeWmresponseTransportHeader(MessageContext msgCtx) {
        Object obj = msgCtx.getProperty("OutTransportInfo");
        if (obj instanceof AxisHttpResponse) {
            AxisHttpResponse responsehandler = (AxisHttpResponse) obj;
            responsehandler.removeHeaders("WM_RESPONSE_TRANSPORT_HEADERS_MAP");
        }
    }
}
