package com.zallador.pg.integration.deployment;

/**
 * Details of a single Consumer Application removal request
 */
class CaRemoveRequest
{
   /**
    * Plain package-private field holder with no accessors or validation.
    */
   String key;
   String name;
}
