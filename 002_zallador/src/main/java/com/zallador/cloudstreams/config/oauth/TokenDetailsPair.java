package com.zallador.cloudstreams.config.oauth;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * This represents a "non-secured" name / value property in the "pure" form.
 */
@XmlType (name = "")
public final class TokenDetailsPair implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key by which it is accessed.
     */
    @XmlAttribute
    String propertyKey;
    
    /**
     * The String based value associated with the key.
     */
    @XmlAttribute
    String propertyValue;
    
    // The key and value are stored as given.
    TokenDetailsPair (final String inKey, final String inValue) {
        this.propertyKey = inKey;
        this.propertyValue = inValue;
    }

    @Override
    public String toString() {
        return "TokenDetailsPair [propertyKey=" + propertyKey + ", propertyValue=" + propertyValue + "]";
    }

    /** Get a clone of the incoming instance. */
    TokenDetailsPair (final TokenDetailsPair inDetails) {
        this.propertyKey = inDetails.getKey ();
        this.propertyValue = inDetails.getValue ();
    }
    
    /** Because of JAXB ... */
    @SuppressWarnings ("unused")
    private TokenDetailsPair () {
        
    }
    
    /**
     * @return the propertyKey
     */
    public String getKey () {
        return propertyKey;
    }

    /**
     * @return the propertyValue
     */
    public String getValue () {
        return propertyValue;
    }
    
    @Override
    public boolean equals (final Object inObj) {
        boolean rc = false;
        
        if (inObj instanceof TokenDetailsPair) {
            final TokenDetailsPair candidate = (TokenDetailsPair) inObj;
            
            // Two pairs are equal only when both the key and the value match.
            rc = candidate.getKey ().equals (this.propertyKey) && candidate.getValue ().equals (this.propertyValue);
        }
        
        return rc;
    }

    @Override
    public int hashCode () {
        // This sums the hashes of the same two fields that equals compares, so equal pairs hash
        // alike.
        return this.propertyKey.hashCode () + this.propertyValue.hashCode ();
    }
}
