/*
 * Adds configured JMS headers and properties to outgoing messages by merging them into maps kept
 * on the Axis2 context under jms.headers and jms.properties. Entries are collected through
 * addHeader and addProperty while the configuration is built. Each mediate call merges them into
 * any maps that earlier steps left there, creating the maps if they are absent.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/*
 * The custom properties and header needed to be set to outgoing JMS message.
 * This is more convenient method that avoids extending synapse codes.
 * 
 * <sequence xmlns="http://ws.apache.org/ns/synapse">
 * ...
 *   <pgm:jmsconfig>
 *     <property name="jmsProperty1" value="jmsProperty1Value"/>
 *     <property name="jmsProperty2" value="jmsProperty2Value"/>
 *     <header name="JMSHeader1" value="JMSHeader1Value"/>
 *     ...
 *   </pgm:jmsconfig>
 * ...
 * </sequence> 
 */
public class JMSConfigMediator extends AbstractMediator {
    public static final String JMS_HEADERS = "jms.headers";
    public static final String JMS_PROPERTIES = "jms.properties";

    /**
     * Held per mediator instance and reused for every message it handles; values are always
     * strings even though the maps are typed Object.
     */
    private Map<String, Object> headers = new HashMap<String, Object>();
    private Map<String, Object> properties = new HashMap<String, Object>();

    private static WmJournalLogger logger = new PGLoggingResources(
            PGLoggingResources.LoggingFacility.MEDIATORS).logger();

    /**
     * Adding a name that is already present replaces its earlier value.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        boolean result = true;

        org.apache.axis2.context.MessageContext axisCtx = getAxis2Context(synCtx);
        // Without an Axis2 context nothing is added, and mediate still returns true.
        if (axisCtx != null) {
            // Target endpoint, used for tracing only.
            String endpoint = null;
            if (axisCtx.getTo() != null) {
                endpoint = axisCtx.getTo().getAddress();
            }

            Map headersMap = (Map) axisCtx.getProperty(JMS_HEADERS);
            if (headersMap == null) {
                headersMap = new HashMap();
            }
            // Configured entries replace same-named entries already on the context; for example,
            // an existing JMSHeader1 of a becomes the configured b.
            headersMap.putAll(headers);
            // Storing the map back is what attaches a newly created map; for an existing map it
            // stores the same object again.
            axisCtx.setProperty(JMS_HEADERS, headersMap);
            logger.trace("0070.0046", new Object[] { JMS_HEADERS, endpoint,
                    headersMap });

            Map propsMap = (Map) axisCtx.getProperty(JMS_PROPERTIES);
            if (propsMap == null) {
                propsMap = new HashMap();
            }
            // Properties follow the same merge-and-store steps as the headers above.
            propsMap.putAll(properties);
            axisCtx.setProperty(JMS_PROPERTIES, propsMap);
            logger.trace("0070.0046", new Object[] { JMS_PROPERTIES, endpoint,
                    propsMap });
        }

        return result;
    }

    private org.apache.axis2.context.MessageContext getAxis2Context(
            MessageContext synCtx) {
        return ConsumerUtil
                .getAxis2Context(synCtx);
    }

}
