package com.zallador.cloudstreams.client.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named parameter with a value. A parameter includes a name-value pair
 * and a {@link Type} qualifier to avoid name collisions between parameter types.
 */
public class ParameterValue extends ParameterName {
    /**
     * Stored and returned exactly as given by the constructor and setValue.
     */
    private Serializable value;

    /**
     * System and Runtime share the qualifier "core". Custom has an empty qualifier, and key()
     * leaves Custom names unqualified.
     */
    public enum Type {
        /** system parameters, qualified with "core" */
        System("core"),

        /** runtime parameters, qualified with "core" */
        Runtime("core"),

        /** unqualified custom parameters */
        Custom("");

        /** parameter type qualifier */
        private String qualifier;

        Type(String qualifier) {
            this.qualifier = qualifier;
        }

        public String qualifier() {
            return qualifier;
        }
    }

    /**
     * Constructs a new parmeter value object.
     * 
     * @param parameter name
     * @param value parameter value
     * @param type parameter type
     */
    public ParameterValue(String parameter, Serializable value, Type type) {
        super(parameter, type);
        this.value = value;
    }

    /**
     * Constructs a new parmeter value object.
     * 
     * @param parameter name
     * @param value parameter value
     */
    public ParameterValue(String parameter, Serializable value) {
        // With no type given, the parameter is Custom and its key is the bare name.
        this(parameter, value, Type.Custom);
    }

    /**
     * Returns the parameter value.
     * 
     * @return Serializable
     */
    public Serializable getValue() {
        return value;
    }

    /**
     * Sets the parameter value.
     * 
     * @param value parameter value
     */
    public void setValue(Serializable value) {
        this.value = value;
    }

    /**
     * Checks to see if the parameter value supplied is the same object or another instance with the
     * same parameter key and same value.
     * 
     * @param o object
     * @return boolean
     */
    @Override
    public boolean equals(Object o) {

        // An exact class match is required, so a subclass instance or a plain ParameterName is
        // never equal.
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }

        if (o instanceof ParameterValue) {

            ParameterValue other = (ParameterValue) o;

            if (!this.type.qualifier().equals(other.type.qualifier())) {
                return false;
            }

            if (!this.name.equals(other.name)) {
                return false;
            }

            // Objects.equals treats two null values as equal and a single null as unequal.
            if (!Objects.equals(other.value, this.value)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the hash code value for this object.
     * 
     * @return int
     */
    @Override
    public int hashCode() {
        // The value is left out of the hash. Parameters that differ only in value share a hash
        // code, which is consistent with equals().
        return key().hashCode();
    }
}
