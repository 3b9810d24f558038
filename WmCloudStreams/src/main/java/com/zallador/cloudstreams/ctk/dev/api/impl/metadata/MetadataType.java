/*
 * Kinds of metadata request that the handlers' getMetadata implementations switch on.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata;

public enum MetadataType {
	API_VERSION,
	SYSTEM_PARAM,
	SYSTEM_PROPERTIES,
	AUTH_GROUPS,
	CONFIG_GROUPS,
	MAPPING_GROUPS,
	CONTENT_TYPES,
	PARAM_STYLES,
	ABSTRACT_OBJ
}
