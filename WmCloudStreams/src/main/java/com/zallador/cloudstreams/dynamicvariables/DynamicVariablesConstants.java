/*
 * Holds the shared CloudStreams product and asset type identifiers, plus the fully qualified names
 * of the listing services that CloudStreamsServicesProxy invokes.
 */
package com.zallador.cloudstreams.dynamicvariables;

/**
 * Dynamic variables asset constants
 */
public class DynamicVariablesConstants {
	public static final String CLS_PROD_TYPE = "cloudstreams";
	
	/**
	 * Asset type strings that the processors return from their getType methods.
	 */
	public static final String CLS_ASSET_TYPE_CONNECTION = "cloudstreamsconnection";
	public static final String CLS_ASSET_TYPE_LARGEFILE = "cloudstreamslargefileconfig";
	public static final String CLS_ASSET_TYPE_DATABASE = "cloudstreamsdatabaseconfig";
	public static final String CLS_ASSET_TYPE_STREAMINGSUB = "cloudstreamsstreamingsubscriber";
	public static final String CLS_ASSET_TYPE_STREAMINGPROV = "cloudstreamsstreamingprovider";
	public static final String CLS_ASSET_TYPE_OAUTH = "cloudstreamsoauthtokens";


	
	/**
	 * Service names in folder:service form, passed to NSName.create when the services are invoked.
	 */
	public static final String SVC_LIST_PROV    = "wm.cloudstreams.provider.lifecycle.ui:list";
	public static final String SVC_LIST_CONNECTORS = "wm.cloudstreams.connector.lifecycle.ui:list";
	public static final String SVC_LIST_CONNECTIONS = "wm.cloudstreams.connection.ui:list";
	public static final String SVC_LIST_OAUTH = "cloudstreams.oauth:listTokenAliases";
}
