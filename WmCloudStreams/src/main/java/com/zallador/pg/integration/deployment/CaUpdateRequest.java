package com.zallador.pg.integration.deployment;

/**
 * Details of a single Consumer Application addition/update request
 */
class CaUpdateRequest
{
   /**
    * The create and modify times are held both as strings and as milliseconds.
    */
   String key;
   String name;
   String description;
   String version;
   String createDate;
   long createMillis;
   String modifiedDate;
   long modifiedMillis;
   String cert;
   String[] ipAddresses;
   String[] idTokens;
}
