package com.zallador.pg.consumers.utils;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.handler.WSHandlerResult;
import org.apache.ws.security.util.WSSecurityUtil;

/**
 * Reads the WS-Security results that the handler left on the Axis2 message context under
 * RECV_RESULTS. Every method casts the Synapse context to Axis2MessageContext, so a context of any
 * other type throws ClassCastException.
 */
public class WSSUtil {

    /**
     * Fetches an incoming cert from a WS-Security header wrapped around a
     * request message.
     * 
     * The method will search through the incoming security results and use the
     * first X509Certificate returned.
     * 
     * @param msgCtx
     * @return X509Certificate or <code>null</code> if no X.509 certificate
     *         appears in the request.
     */
    public static X509Certificate getRequestCert(MessageContext msgCtx) {
        X509Certificate cert = null;
        Axis2MessageContext relayMC = (Axis2MessageContext) msgCtx;
        org.apache.axis2.context.MessageContext axis2MC = relayMC.getAxis2MessageContext();
        Collection wsResults = (Collection) axis2MC
                .getProperty(WSHandlerConstants.RECV_RESULTS);
        // Handler results are scanned in order, and the first one that yields a match ends the
        // search.
        if (wsResults != null && !wsResults.isEmpty()) {
            Iterator iterator = wsResults.iterator();
            WSHandlerResult wsResult;
            WSSecurityEngineResult result;
            while (iterator.hasNext()) {
                wsResult = (WSHandlerResult) iterator.next();
                List<WSSecurityEngineResult> engineResults = wsResult.getResults();
                // The action code below is tried first, and the first certificate in its chain is
                // used. Only when that action has no result at all is the signature result's
                // single certificate taken.
                result = WSSecurityUtil.fetchActionResult(engineResults,
                        4096);
                if (result != null) {
                    X509Certificate certs[] = (X509Certificate[]) result
                            .get(WSSecurityEngineResult.TAG_X509_CERTIFICATES);
                    // An empty or missing chain moves on to the next handler result without trying
                    // the signature result.
                    if (certs != null && certs.length > 0) {
                        cert = certs[0];
                        break;
                    }
                } else {
                    // Try again
                    result = WSSecurityUtil.fetchActionResult(engineResults,
                            WSConstants.SIGN);
                    if (result != null) {
                        cert = (X509Certificate) result
                                .get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
                        // A signature result ends the search even when its certificate is null.
                        break;
                    }
                }
            }
        }
        return cert;
    }
    
    /**
     * Returns an incoming cert from a WS-Security header wrapped around a
     * request message that matches the certType.
     * 
     * The method will search through the incoming security results and use the
     * first X509Certificate returned.
     * 
     * @param msgCtx
     * @return X509Certificate or <code>null</code> if no X.509 certificate
     *         appears in the request.
     */
    public static X509Certificate getRequestCert(MessageContext msgCtx, int certType) {
        X509Certificate cert = null;
        Axis2MessageContext relayMC = (Axis2MessageContext) msgCtx;
        org.apache.axis2.context.MessageContext axis2MC = relayMC.getAxis2MessageContext();
        Collection wsResults = (Collection) axis2MC
                .getProperty(WSHandlerConstants.RECV_RESULTS);
        if (wsResults != null && !wsResults.isEmpty()) {
            Iterator iterator = wsResults.iterator();
            WSHandlerResult wsResult;
            WSSecurityEngineResult result;
            while (iterator.hasNext()) {
                wsResult = (WSHandlerResult) iterator.next();
                List<WSSecurityEngineResult> engineResults = wsResult.getResults();
                // Only the first result for certType in each handler result is checked.
                result = WSSecurityUtil.fetchActionResult(engineResults,
                        certType);
                if (result != null) {
                	X509Certificate cert2 = (X509Certificate) result
                			.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
                	// A result without a certificate is skipped, and the search goes on to the
                	// next handler result.
                	if (cert2 != null) {
                		cert = cert2;
                		break;
                	}
                } 
            }
        }
        return cert;
    }


    
    /**
     * Extracts a Principal object from a WS-Security UsernameToken wrapped
     * around a request message.
     * 
     * @param msgCtx
     * @return
     */
    public static Principal getRequestWSSUser(MessageContext msgCtx) {
        Principal userPrincipal = null;
        Axis2MessageContext relayMC = (Axis2MessageContext) msgCtx;
        org.apache.axis2.context.MessageContext axis2MC = relayMC.getAxis2MessageContext();
        Collection wsResults = (Collection) axis2MC
                .getProperty(WSHandlerConstants.RECV_RESULTS);
        if (wsResults != null && !wsResults.isEmpty()) {
            Iterator iterator = wsResults.iterator();
            WSHandlerResult wsResult;
            WSSecurityEngineResult result;
            while (iterator.hasNext()) {
                wsResult = (WSHandlerResult) iterator.next();
                List<WSSecurityEngineResult> engineResults = wsResult.getResults();
                result = WSSecurityUtil.fetchActionResult(engineResults,
                        WSConstants.UT);
                // The first UsernameToken result ends the search, even if it carries no principal.
                if (result != null) {
                    userPrincipal = (Principal) result.get(WSSecurityEngineResult.TAG_PRINCIPAL);
                    break;
                }
            }
        }
        return userPrincipal;
    }

    /**
     * Both certificates must be non-null. They match when their serial numbers are equal and their
     * issuer names, as returned by getName() in RFC 2253 form, are equal strings.
     */
    public static boolean compareCerts(X509Certificate cert1, X509Certificate cert2) {
        boolean result = false;
        BigInteger cert1SN = cert1.getSerialNumber();
        BigInteger cert2SN = cert2.getSerialNumber();
        X500Principal cert1IssuerPrincipal = cert1.getIssuerX500Principal();
        String cert1Issuer = cert1IssuerPrincipal.getName(); // BUGBUG: Won't work on all configurations!!

        X500Principal cert2IssuerPrincipal = cert2.getIssuerX500Principal();
        String cert2Issuer = cert2IssuerPrincipal.getName(); // BUGBUG: Won't work on all configurations!!

        // compareTo compares serial number values, so two distinct BigInteger objects holding the
        // same number still match.
        result = ((cert1SN.compareTo(cert2SN) == 0) &&  (cert1Issuer.equals(cert2Issuer)));
        
        return result;
    }
}
