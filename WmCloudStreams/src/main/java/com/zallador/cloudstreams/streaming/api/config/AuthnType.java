/*
 * Lists the supported authentication kinds, each tied to a message key whose localized text serves
 * as toString.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

@XmlEnum
@XmlType(name = "AuthnType")
public enum AuthnType implements ICloudStreamsLogger
{
    BASIC("0103.0011"),
    OAUTH_1("0103.0012"),
    OAUTH_2("0103.0013"),
    ESB_CALLBACK("0103.0040");

    String msgKey;

    AuthnType(String msgKey) { this.msgKey = msgKey; }

    /**
     * Null, empty or unknown names give null instead of an exception; pass the constant name as
     * name() returns it, not the localized toString text.
     */
    public static AuthnType get(String type)
    {
        AuthnType authnType = null;
        if (StringUtils.isNotEmpty(type)) {
            try {
                authnType = AuthnType.valueOf(type);
            }
            catch (IllegalArgumentException e) { }
        }
        return authnType;
    }

    @Override
    public String toString()
    {
        return STREAMING_LOG_RES.newMessage(msgKey).getMessage();
    }
}
