package com.zallador.cloudstreams.deployment.collectionkeys.model;

/**
 * Virtual service type enumeration.
 *
 */
public enum VirtualServiceType {
	SOAP,
	REST
}
