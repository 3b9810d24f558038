/*
 * A property key and value pair, written as XML attributes through JAXB and serializable; two
 * pairs are equal when both key and value are equal.
 */
package com.zallador.cloudstreams.config.oauth;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="") public final class TokenDetailsPair implements Serializable { 
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	String propertyKey;
	@XmlAttribute
	String propertyValue;

	TokenDetailsPair(String inKey, String inValue) {
		this.propertyKey = inKey;
		this.propertyValue = inValue;
	}

	@Override
	public String toString() {
		return "TokenDetailsPair [propertyKey=" + propertyKey + ", propertyValue=" + propertyValue + "]";
	}

	/**
	 * Copy constructor taking the key and value through the getters.
	 */
	TokenDetailsPair(TokenDetailsPair inDetails) {
		this.propertyKey = inDetails.getKey();
		this.propertyValue = inDetails.getValue();
	}

	/**
	 * JAXB needs a no-argument constructor to create instances before filling the attributes.
	 */
	private TokenDetailsPair() {}
	
	public String getKey() {
		return this.propertyKey;
	}

	public String getValue() {
		return this.propertyValue;
	}

	@Override
	public boolean equals(Object inObj) {
		boolean rc = false;
		if (inObj instanceof TokenDetailsPair candidate) {
			rc = (candidate.getKey().equals(this.propertyKey)) && 
			  (candidate.getValue().equals(this.propertyValue));
		}
		return rc;
	}

	@Override
	public int hashCode() {
		// Summing both hashes keeps equal pairs on equal hashes; a swapped pair such as ("a","b")
		// and ("b","a") gets the same hash but is not equal.
		return this.propertyKey.hashCode() + this.propertyValue.hashCode();
	}

}
