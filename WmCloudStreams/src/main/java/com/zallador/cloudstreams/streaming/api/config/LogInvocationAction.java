/*
 * Describes the log-invocation action as one required log-level field whose default and allowed
 * values are the localized texts of the journal log levels.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

public class LogInvocationAction extends ListenerAction
{
    public LogInvocationAction()
    {
        fields = new IData[1];

        List<String> levelsList = new ArrayList<String>();
        // Uses toString, so the allowed values are localized texts, not constant names.
        for (JournalLogDestination.Level level : JournalLogDestination.Level.values())
        {
            levelsList.add(level.toString());
        }

        fields[0] = createFieldIData(LOG_LEVEL, EMPTY_STRING, JournalLogDestination.Level.INFO.toString(),
                SCHEMA_TYPE_STRING, false, true, false, false, false,
                levelsList.toArray(new String[0]));
    }
}
