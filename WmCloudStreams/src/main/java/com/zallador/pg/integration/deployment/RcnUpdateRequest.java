package com.zallador.pg.integration.deployment;

/**
 * Details of a single Restricted/Confidential service addition/update request
 */
class RcnUpdateRequest
{
   /**
    * The date is held both as a string and as milliseconds.
    */
   String serviceName;
   String date;
   long millis;
   String [] consumerNames;
}
