package com.zallador.pg.mediators.routing;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Mediator that wraps a context condition; its result is the result of evaluating 
 * the condition, or false if no condition is set.
 */
public class ConditionMediator extends AbstractMediator
{

    IContextCondition condition;

    public void setCondition(IContextCondition condition)
    {
        this.condition = condition;
    }

    @Override
    public boolean mediate(MessageContext synCtx)
    {
        boolean result = false;
        
        // With no condition set the mediator never matches.
        if (condition != null)
        {
            result = condition.evaluate(synCtx);
        }
        
        return result;
    }
    
}
