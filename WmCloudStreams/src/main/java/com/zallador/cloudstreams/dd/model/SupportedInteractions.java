package com.zallador.cloudstreams.dd.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * This holds the supportedInteraction child elements of an entity in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SupportedInteractions", propOrder = {
    "supportedInteraction"
})
public class SupportedInteractions {

    protected List<SupportedInteractions.SupportedInteraction> supportedInteraction;

    /**
     * Gets the value of the supportedInteraction property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the supportedInteraction property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSupportedInteraction().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SupportedInteractions.SupportedInteraction }
     * 
     * 
     */
    public List<SupportedInteractions.SupportedInteraction> getSupportedInteraction() {
        if (supportedInteraction == null) {
            // The list is created on first access, so callers always get a non-null live list.
            supportedInteraction = new ArrayList<SupportedInteractions.SupportedInteraction>();
        }
        return this.supportedInteraction;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class SupportedInteraction {

        @XmlValue
        protected String value;
        @XmlAttribute(name = "type")
        protected String type;

        /**
         * Gets the value of the value property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the type property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getType() {
            return type;
        }

        /**
         * Sets the value of the type property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setType(String value) {
            this.type = value;
        }
        
        @Override
        public boolean equals (Object object) {
			// The getClass comparison makes instances of a subclass unequal to this class.
			if (object == null || object.getClass() != getClass()) {
				return false;
			}
			boolean result = false;
			if (object instanceof SupportedInteraction) {
				SupportedInteraction si = (SupportedInteraction) object;
				String interactionName = si.getValue();
				// Equality depends only on value, and type is ignored. Two null values are
				// equal.
				if (Objects.equals(getValue(), interactionName)) {
					result = true;
				}
			}
			return result;
        }
        
        @Override
        public int hashCode () {
        	// This hashes value alone to stay consistent with equals. A null value hashes
        	// to zero.
        	return value == null ? 0 : value.hashCode();
        }
    }

}
