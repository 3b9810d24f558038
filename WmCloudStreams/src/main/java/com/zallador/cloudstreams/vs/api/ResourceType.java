/*
 * Kinds of resource a ResourceDetails reports through getResourceType.
 */
package com.zallador.cloudstreams.vs.api;

public enum ResourceType
{
    SOAP_WSDL_11,
    REST
}
