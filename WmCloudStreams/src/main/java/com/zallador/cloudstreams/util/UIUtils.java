package com.zallador.cloudstreams.util;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.ServiceException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public final class UIUtils
{
    public static final Pattern DEFAULT_INVALID_CHARS = Pattern
            .compile("[- \n\0#&@^!%*:$./\\`;,~+=')(|}{\\]\\[><\"?]+");

    /**
     * @throws ServiceException
     *             if cfgName is empty or cfgName contains invalid characters.
     */
    public static void validateCfgName(String cfgName) throws ServiceException
    {
        // Null or empty names are rejected first, which also keeps the later charAt index valid.
        if (StringUtils.isEmpty(cfgName))
            throw new ServiceException(ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0309").getMessage());

        // same characters as DEFAULT_INVALID_CHARS plus control characters
        Pattern ptrn = Pattern.compile("[- \n\0#&@^!%*:$./\\`;,~+=')(|}{\\]\\[><\"?\\p{Cntrl}]+");
        Matcher matcher = ptrn.matcher(cfgName);
        // find stops at the first run of invalid characters. The message reports the first
        // character of that run, e.g. "a b" reports ' '.
        if (matcher.find())
            throw new ServiceException(ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0308",
                    new Object[] { Character.valueOf(cfgName.charAt(matcher.start())) }).getMessage());
    }

    /** The first character of name that DEFAULT_INVALID_CHARS matches, or '\u0000' when there is none. */
    public static char hasInvalidChar(String name)
    {
        Matcher matcher = DEFAULT_INVALID_CHARS.matcher(name == null ? "" : name);
        return matcher.find() ? name.charAt(matcher.start()) : '\u0000';
    }
}
