/*
 * Plain enum constants with no fields or methods of their own.
 */
package com.zallador.cloudstreams.metadata.handler.model;

public enum SubscriberEnums
{
    LOOKUPS,MAPPINGS,HEADERS,PARAMETERS,SUBSCRIBERS,SUBSCRIBER,EVENT;
}
