package com.zallador.cloudstreams.client.common;

/**
 * A parameter name paired with a {@link ParameterValue.Type} qualifier to avoid name collisions
 * between parameter types.
 */
public class ParameterName {
    /** parameter name */
    protected String name;

    /** parameter type */
    protected ParameterValue.Type type;

    /**
     * Constructs a new name object.
     * 
     * @param parameter name
     * @param type type
     */
    public ParameterName(String parameter, ParameterValue.Type type) {
        this.name = parameter;
        this.type = type;
    }

    /**
     * Returns the parameter name.
     * 
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the parameter type.
     * 
     * @return Type
     */
    public ParameterValue.Type getType() {
        return type;
    }

    /**
     * Returns the parameter key.
     * 
     * @return String
     */
    public String key() {
        // Custom parameters are keyed by bare name. Others use qualifier + "." + name, e.g. System
        // "timeout" gives "core.timeout". System and Runtime share "core", so the same name yields
        // the same key.
        return isCustomType() ? name : (type.qualifier() + "." + name);
    }

    /**
     * Returns whether the type of this parameter is Custom type
     * 
     * @return boolean
     */
    public boolean isCustomType() {
        return type == ParameterValue.Type.Custom ? true : false;
    }

    /**
     * Checks to see if the name supplied is the same object or another instance with the same
     * parameter key.
     * 
     * @param o named object
     * @return boolean
     */
    @Override
    public boolean equals(Object o) {

        // An exact class match is required, so a ParameterName never equals a ParameterValue, even
        // with the same key.
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }

        if (o instanceof ParameterName) {

            ParameterName other = (ParameterName) o;

            // Types are compared by qualifier, not by enum constant, so System and Runtime
            // parameters with the same name are equal. This matches hashCode(), which is built
            // from key().
            if (!this.type.qualifier().equals(other.type.qualifier())) {
                return false;
            }

            if (!this.name.equals(other.name)) {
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
        // Equal objects have equal qualifier and name, and therefore equal keys and hash codes.
        return key().hashCode();
    }

    /**
     * Returns the string representation of this parameter name. The string representation takes the
     * generic
     * form "<b><parameter key></b>".
     * 
     * @return String
     */
    @Override
    public String toString() {
        return key();
    }
}
