package com.zallador.pg.mediators;

import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.security.Principal;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.ws.security.WSConstants;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/*
 * This mediator needs to be placed in the out sequence so that it can set the
 * encryptionUser property of the response Rampart Config of response
 * messageCtx. For asymmetric encryption we require user name at the time of
 * encryption of the packet.
 * 
 * This mediator gets the policy (OK if Rampart Config exists) and updates the 
 * encryptionUser with the user according to config.  
 */
public class EncryptResponseMediator extends AbstractMediator {
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EncryptResponseMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    WmJournalLogger log = LOG_RES.logger();
    
    /**
     * Always returns true so the sequence goes on. Request messages pass through untouched.
     */
    @Override
    public boolean mediate(MessageContext synCtx) {
        boolean result = true;

        // Check that this mediator is placed in the response path.
        if (synCtx.isResponse()) {
            updateEncryptionUser(synCtx);
        }
        return result;
    }

    /**
     * Scans each policy alternative for a RampartConfig and sets its encryption user only when the
     * config carries an encryption or signature crypto config. A config with neither is left as it
     * is.
     */
    protected void updateEncryptionUser(MessageContext synCtx) {
        // Update the Response msg's encryption user before it is encrypted.
        org.apache.axis2.context.MessageContext axis2MC = 
            ((Axis2MessageContext) synCtx).getAxis2MessageContext();
        
        // With no effective policy there is no RampartConfig to update, and the response is left
        // as it is.
        Policy     effPolicy = axis2MC.getEffectivePolicy();
        if (effPolicy != null) {
            Iterator   iter      = effPolicy.getAlternatives();

            while (iter.hasNext()) {
                List assertions = (List) iter.next();

                for (Object o : assertions) {
                    Assertion assertion = (Assertion)o;

                    if (assertion instanceof RampartConfig) {
                        RampartConfig      rc         = (RampartConfig) assertion;

                        if (rc.getEncrCryptoConfig() != null || rc.getSigCryptoConfig() != null) {
                            rc.setEncryptionUser(getEncryptionUser(synCtx));
                        }
                        // This break leaves only the inner loop, so the while loop still visits
                        // the remaining alternatives and can update their RampartConfig too.
                        break;
                    }
                }
            }
        }
    }

    /**
     * If the request message was signed, then it has to be encrypted with
     * the receiver's (which is the sending party of the request) public key.
     * If not then we have to use the user configured.
     */
    protected String getEncryptionUser(MessageContext synCtx) {
        // Sources are tried in a fixed order: request signature, consumer name property, JAAS, WSS
        // username, HTTP user. The first non-empty one wins. The result can still be empty or
        // null, and it is written into the RampartConfig either way.
        String encryptionUser = "";
        
        // Check if there is a signature in the request
        if (WSSUtil.getRequestCert(synCtx, WSConstants.SIGN) != null) {
            // When the request carried a signature certificate, this literal marker is used in
            // place of a user name, so none of the name lookups run.
            encryptionUser = "useReqSigCert";
        } else {
            // No signature in request, so get the consumer name
            log.trace("0070.0030");
            // This property is set by IDConsumerMediator once a consumer is identified, and it may
            // also hold "anonymous" from that mediator.
            encryptionUser = (String) synCtx.getProperty("pg.service.consumer.name");

            if (StringUtils.isEmpty(encryptionUser)) {
                // If the synapse context does not have the consumer name, get from JAAS Subject
                log.trace("0070.0012");
                encryptionUser = getJAASUser(synCtx);
                
                if (StringUtils.isEmpty(encryptionUser)) {
                    // No consumer from JAAS Subject, get from WSS username token
                    encryptionUser = getWSSUsername(synCtx);
                
                    if (StringUtils.isEmpty(encryptionUser)) {
                        // No consumer from WSS, get from HTTP Headers
                        log.trace("0070.0013");
                        encryptionUser = getHTTPUsername(synCtx);
                    
                        if (StringUtils.isEmpty(encryptionUser)) {
                            // Cannot find a consumer to send this response to.
                            log.trace("0070.0014");
                        }
                    }
                }
            }
        }
        log.trace("0070.0011", encryptionUser);
        
        return encryptionUser;
    }
    
    /*
     * Extracts the JAAS user information that might have been injected in the Message Context 
     * by the IS/MWS.
     */
    private String getJAASUser(MessageContext synCtx) {
        // Stays "" when there is no Axis2 context, no usable current user and no principal.
        String jaasUser = "";
        
        // Check the JAAS Subject for a user and use that to get the consumer from PG
        // Message Context
        org.apache.axis2.context.MessageContext ctx = ConsumerUtil.getAxis2Context(synCtx);        
        if (ctx != null) {
            /* Check the is.currentUser property.*/
            String user = (String) ctx.getProperty("is.currentUser");
            // The value "default", in any case, is not taken as a user, so it falls back to the
            // JAAS Subject.
            if (StringUtils.isNotEmpty(user) && !user.equalsIgnoreCase("default")) {
                jaasUser = user;
            } else {
                Subject    subject = (Subject) ctx.getProperty("sin.jaas.msg.subject");
                if (subject != null) {
                    Set<Principal> principals = subject.getPrincipals();
                    if (principals != null && principals.size() > 0) {
                        Iterator<Principal> iter = principals.iterator();
                        // Principals form a Set, so which name counts as first depends on the
                        // set's iteration order.
                        jaasUser = iter.next().getName();   // get the first user name from the set
                    }
                }
            }
        }
        return jaasUser;
    }

    /*
     * Extracts the WSS user information that might have been injected in the Message Context 
     * by the IS/MWS.
     */
    private String getWSSUsername(MessageContext synCtx) {
        // An explicit context property takes precedence over the principal from the request's WSS
        // header. Returns null when neither is present.
        String wssUser = (String) synCtx.getProperty("pg.service.wss.user");

        if (StringUtils.isEmpty(wssUser)) {
            Principal p = WSSUtil.getRequestWSSUser(synCtx);
            if (p != null) {
                wssUser = p.getName();
            }
        }
        return wssUser;
    }

    /*
     * Extracts the HTTP user information that might have been injected in the Message Context 
     * by the IS/MWS.
     */
    private String getHTTPUsername(MessageContext synCtx) {
        // An explicit context property takes precedence over the user found by HttpUtils.
        String httpUser = (String) synCtx.getProperty("pg.service.http.user");

        if (StringUtils.isEmpty(httpUser)) {
            httpUser = HttpUtils.getHttpUser(synCtx);
        }
        return httpUser;
    }

}
