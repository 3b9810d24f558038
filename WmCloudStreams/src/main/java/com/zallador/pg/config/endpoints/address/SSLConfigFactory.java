package com.zallador.pg.config.endpoints.address;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;

/**
 * Initiater for POJO object <code>SSLConfig</code>.
 * 
 */
public class SSLConfigFactory {

    static WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE).logger();
    public static final QName Q_EL_SSL_CONFIG = new QName("http://ws.apache.org/ns/synapse", "ssl-config");
    public static final QName Q_EL_KS_ALIAS = new QName("http://ws.apache.org/ns/synapse", "keyStoreAlias");
    public static final QName Q_EL_KEY_ALIAS = new QName("http://ws.apache.org/ns/synapse", "keyAlias");

    /**
     * Parses the elSslCfg element and sets relevant attribute values into new SSLConfig object. Both Q_EL_KS_ALIAS, Q_EL_KEY_ALIAS can only be valid or invalid together. Incase if one among them present and other missing will throw DeploymentException.
     * @param elSslCfg OMElement to be parsed for configuration
     * @return SSLConfig new SSLConfig object configured from the given OMElement elSslCfg.
     */
    public SSLConfig parse(OMElement elSslCfg) {
        SSLConfig cfg = null;
        // A null element or one with a different name gives null instead of throwing. Callers can
        // pass the result of getFirstChildWithName straight in.
        if (elSslCfg != null && elSslCfg.getQName().equals(Q_EL_SSL_CONFIG)) {

            String ksalias = null;
            String keyalias = null;

            OMElement ksEle = elSslCfg.getFirstChildWithName(Q_EL_KS_ALIAS);
            if (ksEle != null) {
                // Text is used untrimmed.
                ksalias = ksEle.getText();
            }
            OMElement keyEl = elSslCfg.getFirstChildWithName(Q_EL_KEY_ALIAS);
            if (keyEl != null) {
                keyalias = keyEl.getText();
            }

            // Exactly one alias set is a deployment error. Both empty still yields an SSLConfig,
            // with null or empty aliases, rather than null.
            if ((StringUtils.isNotEmpty(ksalias) && StringUtils.isEmpty(keyalias))
                    || (StringUtils.isEmpty(ksalias) && StringUtils.isNotEmpty(keyalias))) {
                throw new DeploymentException(this.getClass(), "0010.0214", ksalias, keyalias);
            }

            cfg = new SSLConfig(ksalias, keyalias);
            
            if(logger.isTraceEnabled()){
                logger.trace("0010.0216", cfg);
            }
        }
        return cfg;
    }
}
