package com.zallador.pg.mediators.routing;

import java.util.Map;

import org.apache.synapse.MessageContext;

/**
 * This interface is proposed as the condition evaluator in the scope of a mediators context.
 */
public interface IContextCondition
{
    /**
     * Identifies the condition kind, such as "ip" or "date", as set in each implementation's
     * constructor.
     */
    public String getName();
    
    /**
     * Configuration values keyed by property name, interpreted by each implementation.
     */
    public Map<String, String> getProps();
    
    /**
     * Determines if the condition is true or not by applying its internal logic.
     * 
     * @param msgCtx The mediation context as reference to find the condition related values.
     * @return true if and only if the internal condition expression is satisfied
     */
    public boolean evaluate(MessageContext msgCtx);
}
