/*
 * Base for policy mediator factories whose tag is the Synapse namespace plus a local name supplied
 * by the subclass; it also carries a service name that callers set from outside.
 */
package com.zallador.pg.mediators.factory;

import javax.xml.namespace.QName;

import org.apache.synapse.config.xml.AbstractMediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

public abstract class PgMenBaseMediatorFactory extends AbstractMediatorFactory {
    
    protected QName _policyQName = null;
    
    protected String _serviceName = null;

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return _serviceName;
    }

    /**
     * @param serviceName the serviceName to set
     */
    public void setServiceName(String serviceName) {
        this._serviceName = serviceName;
    }
    
    public QName getTagQName() {
        // The QName is built once on the first call and then cached, so getLocalName must return a
        // fixed value; a later change would not be seen.
        if (_policyQName == null) {
            _policyQName = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, getLocalName());
        }
        
        return _policyQName;
    }
    
    public abstract String getLocalName();
}
