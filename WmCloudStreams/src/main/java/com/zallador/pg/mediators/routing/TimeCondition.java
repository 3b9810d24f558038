/*
 * Compares the current time of day with configured hh:mm values. Each property key (LT, GT or EQ)
 * picks the test, and each value is set on today's date; the result is true if any entry's test
 * holds. getNow and getCompareTime are protected and can be overridden.
 */
package com.zallador.pg.mediators.routing;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.synapse.MessageContext;

public class TimeCondition extends AbstractCondition
{
    public static final String TIME_VARIABLE = "time";
    
    public TimeCondition()
    {
        setName(TIME_VARIABLE);
    }
    
    public boolean evaluate(MessageContext msgCtx)
    {
        boolean result = false;
        
        // build the current time
        Calendar now = getNow();
        
        Set<Map.Entry<String, String>> entries = getProps().entrySet();
        for (java.util.Map.Entry<String, String> e : entries)
        {
            String prop = e.getKey();
            String time = e.getValue();
            
            // The value needs an hour and a minute separated by a colon; a missing part throws
            // NoSuchElementException, and a non-number throws NumberFormatException.
            StringTokenizer tokenizer = new StringTokenizer(time, ":");
            String hour = tokenizer.nextToken();
            String min = tokenizer.nextToken();
            Calendar timeVal = getCompareTime(Integer.parseInt(hour), Integer.parseInt(min), 0);
            
            // Now keeps its seconds and milliseconds, so with "14:30" a current time of 14:30:05
            // compares greater and only GT holds.
            int compare = now.compareTo(timeVal);
            Compare c = Compare.valueOf(prop);
            
            if ((c == Compare.LT && compare < 0) || 
                    (c == Compare.GT && compare > 0) ||
                    (c == Compare.EQ && compare == 0))
            {
                result = true;
            }
            
         }

        return result;
    }

    protected Calendar getNow()
    {
        return Calendar.getInstance();
    }

    protected Calendar getCompareTime(int hour, int min, int sec)
    {
        Calendar timeVal = Calendar.getInstance();
        timeVal.set(Calendar.HOUR_OF_DAY, hour);
        timeVal.set(Calendar.MINUTE, min);
        timeVal.set(Calendar.SECOND, sec);
        timeVal.set(Calendar.MILLISECOND, 0);
        return timeVal;
    }
}
