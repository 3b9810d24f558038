package com.zallador.pg.integration.deployment;

/**
 * Details of a single Restricted/Confidential service removal request
 */
class RcnRemoveRequest
{
   /**
    * Plain holder pairing a service name with consumer names.
    */
   String serviceName;
   String [] consumerNames;
}
