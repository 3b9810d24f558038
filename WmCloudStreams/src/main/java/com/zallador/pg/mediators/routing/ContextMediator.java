/*
 * Tries child mediators one by one in list order and returns true as soon as one does; with no
 * children, or none returning true, the result is false.
 */
package com.zallador.pg.mediators.routing;

import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

public class ContextMediator extends AbstractListMediator
{
    /* (non-Javadoc)
     * @see org.apache.synapse.mediators.AbstractListMediator#mediate(org.apache.synapse.MessageContext)
     */
    public boolean mediate(MessageContext synCtx)
    {
        boolean result = false;
        
        Iterator iter = mediators.iterator();
        while(iter.hasNext())
        {
            Mediator m = (Mediator)iter.next();
            // All children share this one context, so later children see what earlier ones changed
            // in it.
            result = m.mediate(synCtx);
            
            // stop at the first child mediator that returns true
            if (result) break;
        }
        
        return result;
    }
}
