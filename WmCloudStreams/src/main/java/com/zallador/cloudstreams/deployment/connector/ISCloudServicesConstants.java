/*
 * Holds the interface and service names and the pipeline keys that ISCloudServicesProxy passes to
 * Service.doInvoke. An IFC_ value names the folder, an SVC_ value the service inside it, and
 * PARAM_ values are keys written to the input IData or read from the output. Several SVC_ names
 * share the string "list", but each belongs with a different interface.
 */
package com.zallador.cloudstreams.deployment.connector;

/**
 * Constants used to communicate with the ISCloudServices Proxy class.
 */
public class ISCloudServicesConstants {
	
	public static final String IFC_PROVIDER_LIFECYCLE_UI = "wm.cloudstreams.provider.lifecycle.ui";
	public static final String SVC_PROVIDER_LIFECYCLE_UI_LIST = "list";
	
	/**
	 * The provider list output holds an array under "providers", and each element carries its name
	 * under "providerName".
	 */
	public static final String PARAM_PROVIDER_LIFECYCLE_UI_PROVIDERS = "providers";
	public static final String PARAM_PROVIDER_LIFECYCLE_UI_PROVIDERNAME = "providerName";
	
	public static final String IFC_CONNECTOR_LIFECYCLE_UI = "wm.cloudstreams.connector.lifecycle.ui";
	public static final String SVC_CONNECTOR_LIFECYCLE_UI_VIEW = "view";
	public static final String SVC_CONNECTOR_LIFECYCLE_UI_REMOVE = "remove";
	public static final String SVC_CONNECTOR_LIFECYCLE_UI_DISABLE = "disable";
	public static final String SVC_CONNECTOR_LIFECYCLE_UI_LIST = "list";

	
	/**
	 * Keys for the connector view, remove, disable and list services. STATUS is read from the
	 * top-level output of remove and disable, not from inside connectorInfo.
	 */
	public static final String  PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORID = "connectorID";
	public static final String  PARAM_CONNECTOR_LIFECYCLE_UI_PROVIDERNAME = "providerName";
	public static final String  PARAM_CONNECTOR_LIFECYCLE_UI_CLEANALL = "cleanAll";
	public static final String  PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORINFO = "connectorInfo";
	public static final String  PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORINFO_PROPS = "properties";
	public static final String  PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORINFO_NAME = "name";
	public static final String  PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORINFO_VALUE = "value";
	public static final String  PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORINFO_STATUS = "status";
	public static final String  PARAM_CONNECTOR_LIFECYCLE_UI_CONNECTORLIST = "connectorList";
	public static final String  PARAM_CONNECTOR_LIFECYCLE_UI_ID = "id";
	
	public static final String IFC_CONNECTION_LIFECYCLE_UI = "wm.cloudstreams.connection.ui";
	public static final String SVC_CONNECTION_LIFECYCLE_UI_LIST = "list";
	/**
	 * Optional filter key for the connection list. "enabled" is the value getActiveConnections
	 * sends.
	 */
	public static final String  PARAM_CONNECTION_LIFECYCLE_UI_CONNECTIONSTATE = "connectionState";
	public static final String  PARAM_CONNECTION_LIFECYCLE_UI_CONNECTIONSTATE_ENABLED = "enabled";
	public static final String  PARAM_CONNECTION_LIFECYCLE_UI_CONNECTORID = "connectorID";
	public static final String  PARAM_CONNECTION_LIFECYCLE_UI_CONNECTIONALIAS = "connectionAlias";
	public static final String  PARAM_CONNECTION_LIFECYCLE_UI_CONNECTIONALIASLIST = "connectionAliasList";
	
	/**
	 * Disabling a single connection goes through this admin interface, with connectionAlias as its
	 * only input.
	 */
	public static final String IFC_CONNECTION_ADMIN_UI = "pub.cloudstreams.admin.connection";
	public static final String SVC_CONNECTION_ADMIN_UI_DISABLE = "disableConnection";
	
	
}
