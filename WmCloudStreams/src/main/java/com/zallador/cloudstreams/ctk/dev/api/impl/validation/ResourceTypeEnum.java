package com.zallador.cloudstreams.ctk.dev.api.impl.validation;

/**
 * Defines different types of service based. 
 */
public enum ResourceTypeEnum
{
    LOGIN,
    LOGOUT,
    SIMPLE,
    COMPLEX,
    CUSTOM;

    /**
     * getName Returns logical name of invoking enumeration value. Ex: LOGIN.getName() returns LOGIN.
     * 
     * @return String
     */
    public String getName()
    {
        // Returns the constant name exactly as declared, such as "COMPLEX".
        return name();
    }
}
