/*
 * Builds an HTTPHeadersMediator from an http-config element in the Synapse namespace. An optional
 * authentication child sets the scheme and mode. For mode NEW it also sets the user, an optional
 * domain and a password manager bean taken from ConfigUtil. An optional headers child supplies
 * name/value pairs, which are collected into a map and set on the mediator in one call. Anything
 * other than a matching element yields null.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.AuthScheme;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

/**
 * Factory for creating {@link com.zallador.pg.mediators.HTTPHeadersMediator} instances
 */
@SuppressWarnings({"PMD.ClassNamingConventions", "PMD.ExcessiveImports"})
public class HTTPHeadersMediatorFactory implements MediatorFactory {

    private static final QName HTTP_CONFIG_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "http-config");

    private static final QName AUTH_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "authentication");

    private static final QName ATT_MODE_Q = new QName("mode");

    private static final QName ATT_SCHEME_Q = new QName("scheme");

    private static final QName USER_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "user");

    private static final QName PWD_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "password");

    private static final QName DOMAIN_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "domain");

    private static final QName HEADERS_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "headers");

    private static final QName HEADER_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "header");

    private static final QName ATT_NAME_Q = new QName("name");

    private static final QName ATT_VALUE_Q = new QName("value");

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public Mediator createMediator(OMElement elem, Properties props) {

        HTTPHeadersMediator mediator = null;

        if (elem != null && elem.getQName().equals(getTagQName())) {
            mediator = new HTTPHeadersMediator();
            OMElement authEl = elem.getFirstChildWithName(AUTH_Q);
            AuthScheme scheme = null;
            String mode = null, user = null, domain = null;

            if (authEl != null) { // handle optional element
                String auth = authEl.getAttributeValue(ATT_SCHEME_Q);
                if (!StringUtils.isEmpty(auth)) {
                    // The value is trimmed and upper-cased before valueOf, so basicauth or "
                    // BasicAuth " both resolve to BASICAUTH; an unknown name throws
                    // IllegalArgumentException.
                    auth = StringUtils.trim(auth).toUpperCase(); // enum constants are upper case
                    scheme = AuthScheme.valueOf(auth);
                    mediator.setScheme(scheme);
                } else {
                    // The default is applied only on the mediator; the local scheme stays null, so
                    // the NONE check below does not fire for a missing scheme.
                    mediator.setScheme(AuthScheme.BASICAUTH); // default is BASIC
                }

                mode = authEl.getAttributeValue(ATT_MODE_Q);
                if (!StringUtils.isEmpty(mode)) {
                    mode = StringUtils.trim(mode).toUpperCase();
                    // The mode follows the same trim and upper-case rule as the scheme; an unknown
                    // mode throws IllegalArgumentException.
                    AuthMode authMode = AuthMode.valueOf(mode);
                    if (authMode != null) {
                        mediator.setMode(authMode);
                        // Only NEW reads credentials; any other mode just sets the mode.
                        if (authMode == AuthMode.NEW) {
                            OMElement userEl = authEl.getFirstChildWithName(USER_Q);
                            if (userEl == null) {
                                // NEW without a user child is a configuration error and stops
                                // creation with a PGException.
                                throw new PGException(PGLoggingResources
                                        .getBundleName(PGLoggingResources.LoggingFacility.MEDIATORS), "0070.0002");
                            }
                            // The user is the element's text content, taken without trimming.
                            user = userEl.getText();
                            mediator.setUser(user);

                            OMElement domainEl = authEl.getFirstChildWithName(DOMAIN_Q);
                            if (domainEl != null) { // domain is optional
                                domain = domainEl.getText();
                                mediator.setDomain(domain);
                            }

                            // The password manager comes from the shared configuration as the bean
                            // named passman.
                            IPasswordManager passman = (IPasswordManager) ConfigUtil.getInstance().getBean(
                                    "passman");
                            // This assert is checked only when the JVM runs with assertions
                            // enabled.
                            assert passman != null;
                            mediator.setPassMan(passman);
                        }
                    }
                }

                // if AuthScheme == NONE, then anonymous is used
                if (scheme == AuthScheme.NONE) {
                    // This runs after the mode handling, so scheme NONE overrides any explicit
                    // mode: for scheme=none and mode=new the user checks above still run, and then
                    // the mode ends as ANONYMOUS.
                    mediator.setMode(AuthMode.ANONYMOUS);
                }
            }

            OMElement headersEl = elem.getFirstChildWithName(HEADERS_Q); // optional
            if (headersEl != null) {
                // process new HTTP headers and add to the mediator
                Map<String, String> newHeaders = new HashMap<String, String>();
                String name, val;

                // iterate over all header elements
                Iterator iter = headersEl.getChildrenWithName(HEADER_Q);
                while (iter.hasNext()) {
                    OMElement hdr = (OMElement) iter.next();
                    name = hdr.getAttributeValue(ATT_NAME_Q);
                    val = hdr.getAttributeValue(ATT_VALUE_Q);
                    newHeaders.put(name, val);
                }
                // This is called whenever a headers element exists, so a headers element with no
                // header children still sets an empty map.
                mediator.setNewHttpHeaders(newHeaders);
            }

        }

        return mediator;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public QName getTagQName() {
        return HTTP_CONFIG_Q;
    }
}
