/*
 * Lists destination kinds, each with a message key whose localized text toString returns.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import org.apache.commons.lang.StringUtils;

public enum DestinationType implements ICloudStreamsLogger
{
    ESB("0103.0025"), JOURNAL_LOG("0103.0027");

    String msgKey;

    DestinationType(String msgKey) { this.msgKey = msgKey; }

    @Override
    public String toString() {
        return STREAMING_LOG_RES.newMessage(msgKey).getMessage();
    }

    public static DestinationType get(String destType) {
        // Null, empty or unknown names give null; pass the constant name, not the toString text.
        DestinationType type = null;
        if (StringUtils.isNotEmpty(destType))
        {
            try {
                type = DestinationType.valueOf(destType);
            }
            catch (IllegalArgumentException ex) {}
        }
        return type;
    }
}
