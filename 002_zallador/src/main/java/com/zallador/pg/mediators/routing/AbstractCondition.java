/*
 * Base for message conditions: each instance carries a name and a map of string properties, and
 * subclasses read those properties in evaluate to test a Synapse message context. Subclasses also
 * get a shared logger and the Compare enum, which turns an LT, GT or EQ key into an ordering test.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;

@SuppressWarnings("synthetic-access")
public abstract class AbstractCondition implements IContextCondition
{
    /**
     * Constant names also serve as property keys in subclasses, so a property named "GT" selects
     * the GT test.
     */
    protected enum Compare
    {
        LT,
        GT,
        EQ;
        
        /**
         * Tests first against second in the constant's sense, e.g. LT with 3 and 5 gives true
         * because 3 is below 5; first must be non-null since compareTo is called on it.
         */
        public boolean compareInt(Integer first, Integer second)
        {
            boolean result = false;
            
            switch (this)
            {
                case EQ:
                    result = (first.compareTo(second) == 0);
                    break;
                case LT:
                    result = (first.compareTo(second) < 0);
                    break;
                case GT:
                    result = (first.compareTo(second) > 0);
                    break;
            }
            
            return result;
        }
    }
    
    String name;

    Map<String, String> props = new HashMap<String, String>();

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            AbstractCondition.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    
    protected static WmJournalLogger logger = LOG_RES.logger();
    
    @Override
    public Map<String, String> getProps()
    {
        return props;
    }

    /**
     * Returns null both for a null name and for a key absent from props, so callers cannot tell
     * the two apart.
     */
    public String getPropertyValue(String propName)
    {
        return (propName != null) ? (props.containsKey(propName))? props.get(propName): null: null;
    }
    
    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    
    public WmJournalLogger getLogger()
    {
        return logger;
    }

    @Override
    public abstract boolean evaluate(MessageContext msgCtx);
}
