/*
 * Holds only string constants and no behavior: three media type strings, then the key names for
 * interaction data.
 */
package com.zallador.cloudstreams.client.custom;

/**
 * Keys used by InteractionContext.getIData and setIData.
 */
public class InteractionHandlerConstants {

	/**
	 * The binary and text stream types share one base string, and the binary one adds a "+binary"
	 * suffix.
	 */
	public static final String STREAM_TYPE_BINARY = "vnd.sag.cloudstreams+binary";
    public static final String STREAM_TYPE_TEXT = "vnd.sag.cloudstreams";
    public static final String DOCUMENT_IDATA_TYPE = "application/octet+idataoref";
    public static final String INTERACTION_METADATA = "metadata";
    /**
     * Kept apart from the "metadata" key, so interaction and sub-interaction metadata sit under
     * separate keys.
     */
    public static final String SUBINTERACTION_METADATA = "subInteractionMetadata";    
    public static final String OPTIONS = "options";
    public static final String SERVICE_NODE_NAME = "serviceNodeName";
    public static final String CONNECTION_ALIAS_NAME = "connectionAliasName";
    public static final String CONNECTOR_ID = "connectorId";
    public static final String INT_MODEL_HANDLER = "handler";	
}
