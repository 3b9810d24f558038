/*
 * Compares today's date with configured dates at day granularity. The current time is reset to
 * midnight, each property value is parsed as yyyy-MM-dd, and the property key, which must be LT,
 * GT or EQ, picks the test. The result is true if any entry's test holds.
 */
package com.zallador.pg.mediators.routing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.apache.synapse.MessageContext;

public class DateCondition extends AbstractCondition
{
    public static final String DATE_VARIABLE = "date";
    
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
    
    public DateCondition()
    {
        setName(DATE_VARIABLE);
    }
      
    public boolean evaluate(MessageContext msgCtx)
    {
        boolean result = false;
        
        Calendar now = Calendar.getInstance();
        clearTime(now);
        
        Set<Map.Entry<String, String>> entries = getProps().entrySet();
        
        // this is an assumption that this has only one element 
        assert(entries != null && entries.size() == 1);
        
        // The assert is checked only when assertions are enabled; otherwise every entry is tested
        // and any match sets the result.
        for (java.util.Map.Entry<String, String> e : entries)
        {
            String prop = e.getKey();
            String date = e.getValue();
            
            Calendar dateVal = Calendar.getInstance();
            try
            {
                // SimpleDateFormat is not thread-safe, and this instance is shared by all calls on
                // the condition, hence the lock.
                synchronized (sdf)
                {
                    dateVal.setTime (sdf.parse(date));
                }
            } catch (ParseException ex)
            {
                getLogger().error("0070.0043", new Object[] { date, ex.getMessage()}, ex ); //$NON-NLS-1$
                // A parse failure ends evaluation and returns whatever earlier entries produced.
                return result;
            }
                        
            // If the configured date is tomorrow, now is earlier, compare is negative and LT
            // holds; a key that is not a Compare name makes valueOf throw.
            int compare = now.compareTo(dateVal);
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
    
    private void clearTime(Calendar now)
    {
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
    }
}
