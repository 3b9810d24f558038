/*
 * Lists the four storage services as plain enum constants with no extra data.
 */
package com.zallador.cloudstreams.conn.impl.azure;

public enum AzureSignedServices 
{
Blob,
Queue,
Table,
File
}
