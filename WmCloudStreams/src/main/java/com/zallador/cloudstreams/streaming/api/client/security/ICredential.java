/*
 * Marker interface with no methods, used as the upper bound for credential types.
 */
package com.zallador.cloudstreams.streaming.api.client.security;

public interface ICredential
{}
