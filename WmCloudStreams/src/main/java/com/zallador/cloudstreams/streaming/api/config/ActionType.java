/*
 * Lists the listener action kinds, each with a localized display name and description looked up
 * from message keys built from the constant name.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import org.apache.commons.lang.StringUtils;

public enum ActionType implements ICloudStreamsLogger
{
    LOG_INVOCATION, SERVICE_INVOCATION;

    public String getDisplayName()
    {
        // For LOG_INVOCATION the key is 0103.LOG_INVOCATION; the description key adds
        // .description.
        return CORE_LOG_RES.newMessage("0103." + name()).getMessage();
    }

    public String getDescription()
    {
        return CORE_LOG_RES.newMessage("0103." + name() + ".description").getMessage();
    }

    public static ActionType get(String actionType)
    {
        ActionType type = null;
        // Null or empty input gives null; an unknown name throws from valueOf, since nothing here
        // catches it.
        if (StringUtils.isNotEmpty(actionType)) {
            type = ActionType.valueOf(actionType);
        }
        return type;
    }
}
