/*
 * Finds which consumer sent a request by matching the X.509 certificate in its WS-Security results
 * against each consumer's stored certificate. Certificates match when serial number and issuer
 * name are equal, and the first matching consumer's name is returned. An empty string means no
 * match.
 */
package com.zallador.pg.consumers;

import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.apache.synapse.MessageContext;

public class WSSCertRule {

    final PGLoggingResources LOG_RES = new PGLoggingResources(WSSCertRule.class,
            PGLoggingResources.LoggingFacility.CORE);
    
    WmJournalLogger logger = LOG_RES.logger();

    public String getConsumerFromCert(MessageContext msgCtx, Collection<Consumer> consumers) {
        X509Certificate incomingCert = null;
        
        // Consumers are tried in the collection's order, those without a certificate are skipped,
        // and an empty collection yields "".
        for (Consumer c : consumers) {
            X509Certificate consumerCert = c.getConsumerCert();
            if (consumerCert != null) {
                // The consumer has a cert, so compare it with the one
                // carried in the request.
                
                incomingCert = WSSUtil.getRequestCert(msgCtx);
                // The request certificate is fetched again for each consumer that has one; a
                // request carrying none never matches.
                if (incomingCert != null && WSSUtil.compareCerts(consumerCert, incomingCert)) {
                    return c.getName();
                }
            }
        }
        return "";
    }
    
}
