/*
 * Reads the Authorization header from a Synapse message's underlying Axis2 TRANSPORT_HEADERS and
 * decodes Basic credentials from it. getHttpUser chains getAuthorizationHeader, getUser and
 * getUserAndPassword, and returns "" at any step that finds nothing. The class also offers
 * case-insensitive header lookup and removal on header maps.
 */
package com.zallador.pg.util;

import java.util.Map;
import java.util.Set;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class HttpUtils {

    public static String getHttpUser(MessageContext msgCtx) {
        String username = "";
        String authzHdr = getAuthorizationHeader(msgCtx);
        if (StringUtils.isNotEmpty(authzHdr)) {
            username = getUser(authzHdr);
        }
        return username;
    }

    public static String getAuthorizationHeader(MessageContext msgCtx) {
        String authHdr = "";
        // Contexts that are not Axis2MessageContext, and missing or empty header maps, yield "".
        if (msgCtx instanceof Axis2MessageContext) {
            org.apache.axis2.context.MessageContext axis2msgCtx = ((Axis2MessageContext) msgCtx).getAxis2MessageContext();
            Map headers = (Map) axis2msgCtx.getProperty("TRANSPORT_HEADERS");
            if (headers != null && !headers.isEmpty()) {
                authHdr = (String) headers.get("Authorization");
                // The exact "Authorization" key is tried first, then a case-insensitive scan, so a
                // key such as "authorization" is still found.
                if (StringUtils.isEmpty(authHdr)) {
                    authHdr = getHeaderValue(headers, "Authorization", "");
                }

            }
        }
        return authHdr;
    }

    public static String getHeaderValue(Map<String, String> headers, String headerName, String defaultVal) {
        String val = defaultVal;
        if (headers != null && !headers.isEmpty()) {
            Set<String> keys = headers.keySet();
            // The first key that matches ignoring case wins. defaultVal is returned when the map
            // is null or empty, or when no key matches.
            for (String key : keys) {
                if (key.equalsIgnoreCase(headerName)) {
                    val = headers.get(key);
                    break;
                }
            }
        }
        return val;
    }

    public static boolean removeHeader(Map<String, String> headers, String headerName) {
        boolean isRemoved = false;
        if (headers != null && !headers.isEmpty()) {
            // The exact key is removed when present, and otherwise the first case-insensitive
            // match is removed. The result is true only when a non-null value was removed.
            if (headers.containsKey(headerName)) {
                isRemoved = headers.remove(headerName) != null;
            } else {
                Set<String> keys = headers.keySet();
                for (String key : keys) {
                    if (key.equalsIgnoreCase(headerName)) {
                        isRemoved = headers.remove(key) != null;
                        break;
                    }
                }
            }
        }
        return isRemoved;
    }

    private static String getUser(String basicAuth) {
        String username = "";
        String[] userPwd = getUserAndPassword(basicAuth); 
        // getUserAndPassword returns null for a non-Basic header or one without a colon, and that
        // case falls through to "".
        if(userPwd != null && userPwd.length > 0 ) {
        	username = userPwd[0];
   
        }
        return username;
    }

    public static String[] getUserAndPassword(String basicAuth) {
    	String[] values = null;
        // The "Basic " prefix check is case-sensitive, and the 6 skipped characters are exactly
        // that prefix.
        if (basicAuth.startsWith("Basic ")) {
            String decStr = new String(Base64.decode(basicAuth.substring(6)));
            // The split happens at the first colon, so a decoded "u:p:q" yields user "u" and
            // password "p:q".
            int i = decStr.indexOf(':');
            if (i != -1) {
                String userName = decStr.substring(0, i);
                String password = decStr.substring(i + 1, decStr.length());
                values = new String[2];
                values[0] = userName;
                values[1] = password;
            }
        }
        return values;
    }
	
}
