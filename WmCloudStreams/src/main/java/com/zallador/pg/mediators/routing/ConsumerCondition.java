package com.zallador.pg.mediators.routing;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * Evaluates the consumer name by comparing it with the consumer name property.
 * <p>
 * The actual consumer name is retrieved from the message context.
 */
public class ConsumerCondition extends AbstractCondition
{
    public static final String CONSUMER_VARIABLE = "consumer";
    public static final String PROP_NAME = "name";
    
    public ConsumerCondition()
    {
        setName(CONSUMER_VARIABLE);
    }

    public boolean evaluate(MessageContext msgCtx)
    {
        boolean result = false;
        
        String consumerName = (String) msgCtx.getProperty("pg.service.consumer.name");
        // A missing or empty consumer name never matches, whatever the name property holds.
        if (!StringUtils.isEmpty(consumerName))
        {
            // Exact, case-sensitive match; an absent name property gives false.
            result = consumerName.equals(getProps().get(PROP_NAME));
        }
        
        return result;
    }
}
