/*
 * Turns a Synapse endpoint XML element into a PGAddressEndpoint. canHandle accepts elements with
 * an address child, and createEndpoint then reads the name, the definition (through
 * createEndpointDefinition), the HTTP method, the connect timeout, SSL aliases and the
 * security-header flag from that child. Timeouts are configured in seconds and stored in
 * milliseconds, which is the unit EndpointUtil later passes to the Axis2 context.
 */
package com.zallador.pg.config.endpoints.address;

import com.zallador.pg.config.endpoints.HttpMethod;
import com.zallador.pg.config.endpoints.IEndpointFactory;
import com.zallador.pg.config.endpoints.RoutingEPConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.config.xml.endpoints.DefaultEndpointFactory;
import org.apache.synapse.config.xml.endpoints.DefinitionFactory;
import org.apache.synapse.config.xml.endpoints.EndpointDefinitionFactory;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.endpoints.EndpointDefinition;

public class AddressEndpointFactory extends DefaultEndpointFactory implements IEndpointFactory {

    static final PGLoggingResources LOG_RES = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE);
    private static WmJournalLogger logger = LOG_RES.logger();

    public static final QName Q_EL_ADDR = new QName("http://ws.apache.org/ns/synapse", "address");
    private static final QName Q_ATTR_NAME = new QName("name");
    private static final QName Q_ATTR_HTTP_METHOD = new QName("method");
    private static final QName Q_ATTR_PASS_SECURITY_HEADERS = new QName("passSecurityHeaders");
    public static final QName Q_EL_CONNECT_TO =
            new QName("http://ws.apache.org/ns/synapse", "connect-timeout");
    public static final QName Q_EL_DURATION = new QName("http://ws.apache.org/ns/synapse", "duration");

    /**
     * Checks whether the child element with name <code>"qname {http://ws.apache.org/ns/synapse}address"</code>
     * is present or not and returns a boolean value.
     * @param elem OMElement passed to be checked
     * @return true if <address> child present else returns false
     */
    @Override
    public boolean canHandle(OMElement elem) {
        // A null element yields false instead of throwing.
        return (elem != null && elem.getFirstChildWithName(Q_EL_ADDR) != null);
    }

    @Override
    public Endpoint createEndpoint(OMElement epConfig, boolean isAnonymous, Properties props) {

        // Without a name attribute the endpoint stays unnamed; without an address child it is
        // returned with no definition.
        PGAddressEndpoint addressEndpoint = new PGAddressEndpoint();

        OMAttribute name = epConfig.getAttribute(Q_ATTR_NAME);
        if (name != null) {
            addressEndpoint.setName(name.getAttributeValue());
        }

        OMElement addressElement = epConfig.getFirstChildWithName(Q_EL_ADDR);
        if (addressElement != null) {
            EndpointDefinition definition = createEndpointDefinition(addressElement);
            addressEndpoint.setDefinition(definition);
            
            //HTTP Method
            String method = addressElement.getAttributeValue(Q_ATTR_HTTP_METHOD);
            // A missing or empty method attribute leaves httpMethod null, so
            // PGAddressEndpoint.updateHttpMethod sets no HTTP_METHOD property at send time.
            if(StringUtils.isNotEmpty(method)){
                // Trimming and upper-casing lets " get " resolve to GET.
                method=method.trim().toUpperCase();
                // POST is the fallback for unknown names: "FETCH" makes valueOf throw, a warning
                // is logged, and POST is stored.
                HttpMethod httpMethod = HttpMethod.POST;
                try{
                    httpMethod = HttpMethod.valueOf(method);
                } catch(IllegalArgumentException e){
                    logger.warn("0010.0207", method);
                }
                addressEndpoint.setHttpMethod(httpMethod);
            }

            // Configure ConnectionTimeout value from the endpoint configuration (seconds)
            OMElement elConnTo = addressElement.getFirstChildWithName(Q_EL_CONNECT_TO);
            // If connect-timeout is absent nothing is set, so connectTimeoutDuration stays 0 and
            // the endpoint skips connect-timeout configuration when sending.
            if (elConnTo != null) {
                OMElement elDuration = elConnTo.getFirstChildWithName(Q_EL_DURATION);
                if (elDuration != null) {
                    String val = elDuration.getText();
                    try {
                        long duration = Long.parseLong(val);
                        // Seconds to milliseconds, e.g. a duration of 30 becomes 30000.
                        addressEndpoint.setConnectTimeoutDuration(duration * 1000);
                        logger.debug("0010.0213", Long.valueOf(duration));
                    } catch (NumberFormatException e) {
                        LocalizedMessage msg = LOG_RES.newMessage("0010.0212", new Object[]{val});
                        // Non-numeric text such as "abc" is reported through the inherited
                        // handleException with the offending value.
                        handleException(msg.getMessage(), e);
                    }
                }else{
                    //Configure ConnectionTimeout value from RoutingEPConfiguration Bean
                    String connectiontimeout = RoutingEPConfiguration.get_instance().getConnectionTimeOut();
                    // A connect-timeout element with no duration child takes the global setting,
                    // also in seconds; a null setting leaves the timeout at 0.
                    if(connectiontimeout != null){
                        long  connectiontimeoutLong= Long.parseLong(connectiontimeout);
                        addressEndpoint.setConnectTimeoutDuration(connectiontimeoutLong * 1000);
                    }
                    logger.debug("0010.0213", connectiontimeout);
                }
            }
            
            //SSL Configuration
            OMElement elSslCfg = addressElement.getFirstChildWithName(SSLConfigFactory.Q_EL_SSL_CONFIG);
            // parse returns null when no ssl-config child exists, and throws DeploymentException
            // when only one of the two aliases is present.
            SSLConfig sslCfg = (new SSLConfigFactory()).parse(elSslCfg);
            if (sslCfg != null) {
                addressEndpoint.setSslConfig(sslCfg);
            }

            //Pass security headers
            String passSecurityHeaders = addressElement.getAttributeValue(Q_ATTR_PASS_SECURITY_HEADERS);
            if (passSecurityHeaders != null) {
                // Boolean.parseBoolean yields true only for "true" in any case; any other value
                // disables passing security headers.
                addressEndpoint.setPassSecurityHeaders(Boolean.parseBoolean(passSecurityHeaders));
            }
        }

        return addressEndpoint;
    }

    public EndpointDefinition createEndpointDefinition(OMElement elem) {

        OMAttribute address = elem.getAttribute(new QName("uri"));

        DefinitionFactory fac;
        EndpointDefinition endpointDefinition;
        // A configured definition factory is preferred; otherwise a default
        // EndpointDefinitionFactory is created for this call.
        if ((fac = getEndpointDefinitionFactory()) == null) {
            fac = new EndpointDefinitionFactory();
            endpointDefinition = fac.createDefinition(elem);
        } else {
            endpointDefinition = fac.createDefinition(elem);
        }

        if (address != null) {
            // The uri attribute overrides whatever address the factory produced, with surrounding
            // whitespace removed.
            endpointDefinition.setAddress(address.getAttributeValue().trim());
        }

        // configured timeout is in seconds, the definition keeps milliseconds
        long origVal = endpointDefinition.getTimeoutDuration();
        // Only positive values are scaled, e.g. 60 becomes 60000; a 0 stays 0, which makes
        // EndpointUtil.configureReadTimeout fall back to the global read timeout.
        if (origVal > 0) {
            endpointDefinition.setTimeoutDuration(origVal * 1000);
        }

        extractSpecificEndpointProperties(endpointDefinition, elem);

        return endpointDefinition;
    }

}
