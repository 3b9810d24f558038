/*
 * Identifies the calling consumer and records its name as pg.service.consumer.name for later
 * mediators. mediate puts the configured identification rule type and XPath on the Synapse
 * context, then passes that context to the consumerFinder bean from the configuration. If no name
 * comes back, the request either fails with a policy violation or proceeds as anonymous, depending
 * on anonAllowed.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.consumers.ConsumerIDType;
import com.zallador.pg.consumers.IConsumerFinder;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;

public class IDConsumerMediator extends NamedAbstractMediator {

    ConsumerIDType       ruleType;
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(IDConsumerMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    private static WmJournalLogger          log = LOG_RES.logger();
    /**
     * Defaults to false, so a request with no identifiable consumer is rejected unless this is
     * switched on.
     */
    boolean                anonAllowed = false;
    SynapseXPath           xpath;

    public boolean isAnonAllowed() {
        return anonAllowed;
    }

    public void setAnonAllowed(boolean anonAllowed) {
        this.anonAllowed = anonAllowed;
    }

    public void setRuleType(ConsumerIDType type) {
        this.ruleType = type;
    }

    public void setXPath(SynapseXPath xpath) {
        this.xpath = xpath;
    }

    public boolean mediate(MessageContext synCtx) {
        boolean proceed = false;
        synCtx.setProperty("pg.consumer.id.type", ruleType);
        synCtx.setProperty("pg.consumer.xpe", xpath);
        IConsumerFinder finder = 
            (IConsumerFinder) ConfigUtil.getInstance().getBean("consumerFinder");
        String consumerName = finder.findConsumer(synCtx);

        if (StringUtils.isNotEmpty(consumerName)) {
            proceed = true;
            synCtx.setProperty("pg.service.consumer.name", consumerName);
            // The name is also copied onto the underlying Axis2 context when there is one, so code
            // reading Axis2 properties sees it as well.
            if (synCtx instanceof Axis2MessageContext) {
                org.apache.axis2.context.MessageContext axis2msgCtx =
                        ((Axis2MessageContext) synCtx).getAxis2MessageContext();
                axis2msgCtx.setProperty("pg.service.consumer.name",
                        consumerName);
            }
            log.debug("0070.0008", new Object[] { consumerName, ruleType });
        } else {
            // In the no-name branch, the anonymous name is set only on the Synapse context, never
            // on the Axis2 context.
            log.debug("0070.0007", ruleType);

            // No consumer name found
            if (isAnonAllowed() == false) {
                // The rejection is thrown rather than returned, so mediate returns true on every
                // path that completes.
                throw getPolicyViolationException(synCtx, getClass(),
                        "0070.0009");
            }
            // Default consumer name to anonymous
            synCtx.setProperty("pg.service.consumer.name",
                    "anonymous");
            proceed = true;
        }

        return proceed;
    }

}
