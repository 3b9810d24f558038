/*
 * Lists five HTTP verbs and checks whether a given string names one of them.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.validation;

public enum HttpMethods
{
    POST, PUT, GET, DELETE, PATCH;

    public String getName()
    {
        return name();
    }

    public static boolean isValid(String name)
    {
        HttpMethods[] values = HttpMethods.values();
        boolean rc = false;
        for (HttpMethods methodVal : values)
        {
            // The match is exact and case-sensitive against the constant name, so "get" or null
            // yields false.
            if (methodVal.toString().equals(name))
            {
                rc = true;
                break;
            }
        }
        return rc;
    }
}
