/*
 * Base for conditions tested against a message context: it holds a name and a string property map,
 * shares one static logger, and leaves evaluate to subclasses. Compare gives subclasses a less,
 * greater or equal test on integers.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;

public abstract class AbstractCondition implements IContextCondition {

    String name;
    /**
     * getProps hands out this same map, so changes made through it alter what getPropertyValue
     * later returns.
     */
    Map<String, String> props = new HashMap<String, String>();
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(AbstractCondition.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    /**
     * Static, so every subclass instance logs through this one logger, which getLogger returns.
     */
    protected static WmJournalLogger logger = LOG_RES.logger();

    protected static enum Compare {
        LT, GT, EQ;

        public boolean compareInt(Integer val1, Integer val2) {
            // Works through compareTo, so a null argument throws; for example LT with 3 and 5
            // yields true.
            boolean result = false;
            switch (this) {
            case EQ:
                result = val1.compareTo(val2) == 0;
                break;
            case LT:
                result = val1.compareTo(val2) < 0;
                break;
            case GT:
                result = val1.compareTo(val2) > 0;
                break;
            default:
                break;
            }
            return result;
        }
    };

    /*
     * Returns the condition's properties.
     */
    public Map<String, String> getProps() {
        return props;
    }

    public String getPropertyValue(String propName) {
        // Yields null for a null name, a missing key, or a key mapped to null alike.
        return propName != null && props.containsKey(propName) ? props.get(propName) : null;
    }

    @Override
    /*
     * Returns the name of the condition. 
     */
    public String getName() {
        return name;
    }

    /*
     * Sets the name of the condition.
     */
    public void setName(String name) {
        this.name = name;
    }

    public WmJournalLogger getLogger() {
        return logger;
    };

    @Override
    public abstract boolean evaluate(MessageContext msgCtx);
}
