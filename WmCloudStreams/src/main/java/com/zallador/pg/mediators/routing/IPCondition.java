package com.zallador.pg.mediators.routing;

import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.InetAddrUtil;

import org.apache.synapse.MessageContext;

/**
 * Evaluates the client IP by checking that it lies within the range given by the 
 * "from" and "to" properties.
 */
public class IPCondition extends AbstractCondition
{
    public static final String IP_VARIABLE = "ip";
    
    public static final String PROP_FROM = "from";
    public static final String PROP_TO = "to";
    
    public IPCondition()
    {
        setName(IP_VARIABLE);
    }

    public boolean evaluate(MessageContext msgCtx)
    {
        // The range is built from the current from and to properties on every call, so changed
        // properties apply at the next evaluation.
        IPRange range = new IPRange(getProps().get(PROP_FROM), getProps().get(PROP_TO));
        
        // retrieve the current client IP and test it vs the range        
        String clientIP = InetAddrUtil.getRemoteAddress(msgCtx);
        long clientIPlong = InetAddrUtil.ipToLong(clientIP);
        return range.test(clientIPlong);
    }
}
