package com.zallador.cloudstreams.ctk.dev.api.impl.validation;

/**
 * Each constant carries a lower camel case type string that is used for text output and matching.
 */
public enum AbstractObjectTypeEnum
{
    BUSINESS_OBJECT("businessObject"),
    SCHEMA_OBJECT("schemaObject");

    private String type;

    /**
     * Internal constructor
     *
     * @param type
     */
    AbstractObjectTypeEnum(String type)
    {
        this.type = type;
    }

    /**
     * Returns the type string, such as "businessObject", instead of the constant name.
     */
    @Override
    public String toString()
    {
        return type;
    }

    /**
     * Match with type as string
     *
     * @param iLookupType
     * @return - returns true if match, false otherwise
     */
    public boolean matches(String iLookupType)
    {
        boolean rc = false;
        // A null lookup type never matches. Otherwise the comparison ignores case, so
        // "SchemaObject" matches SCHEMA_OBJECT.
        if (iLookupType != null)
        {
            rc = iLookupType.equalsIgnoreCase(type);
        }
        return rc;
    }
}
