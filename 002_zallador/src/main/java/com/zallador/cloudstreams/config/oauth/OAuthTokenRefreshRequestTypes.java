package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings({"ClassWithoutLogger", "UnusedDeclaration"})
public enum OAuthTokenRefreshRequestTypes implements ICloudStreamsLogger{
    // Each constant carries a message key, and toString returns the localized text for it, not the
    // constant name.
    QUERYSTRING("0103.0074"),
    POSTBODY("0103.0075"),
    ESB("0103.0076");

    String msgKey;
    OAuthTokenRefreshRequestTypes(String msgKey){
        this.msgKey = msgKey;
    }


    @Override
    public String toString(){
        // The result depends on the resource bundle, so it cannot be fed back into get or valueOf;
        // use name() for that.
        return ICloudStreamsLogger.CORE_LOG_RES.newMessage(msgKey).getMessage();
    }
    /**
     * A static retriever for this class
     *
     * @param destType String representation of enum
     * @return corresponding enum instance, or null if there is none
     */
    public static OAuthTokenRefreshRequestTypes get(String destType) {
        OAuthTokenRefreshRequestTypes type = null;
        // Matches on the constant name via valueOf; null, empty or unknown input returns null
        // instead of throwing.
        if (StringUtils.isNotEmpty(destType)) {
            try {
                type = OAuthTokenRefreshRequestTypes.valueOf(destType);
            } catch (IllegalArgumentException e) {
                // unknown names yield null
            }
        }
        return type;
    }
}
