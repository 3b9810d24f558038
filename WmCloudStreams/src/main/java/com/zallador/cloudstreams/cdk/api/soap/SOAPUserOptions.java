/*
 * Empty subclass of HandlersUserOptions adding no fields or methods.
 */
package com.zallador.cloudstreams.cdk.api.soap;

import com.zallador.cloudstreams.cdk.api.HandlersUserOptions;

public class SOAPUserOptions extends HandlersUserOptions 
{
}
