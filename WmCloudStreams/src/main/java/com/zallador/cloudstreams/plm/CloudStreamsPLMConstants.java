/*
 * Shared string constants for provider lifecycle management: directory and file names for
 * connectors and packages, service parameter keys, qualified service names, connection state
 * values and data dictionary schema locations.
 */
package com.zallador.cloudstreams.plm;

public interface CloudStreamsPLMConstants {

	public static final String CONNECTOR_PROVIDER_DIR = "connectors";
	public static final String IS_PACKAGE_DIR = "packages";
	public static final String CONNECTOR_MANIFEST_FILE = "manifest.cpd";

	public static final String DEFAULT_PACKAGE = "WmCloudStreams";

	/**
	 * ENABLED and DISABLED are capitalized, unlike the lowercase Connection_State_Enabled, so
	 * case-sensitive comparisons treat them as different values.
	 */
	public static final String ENABLED = "Enabled";
	public static final String DISABLED = "Disabled";

	public static final String SVC_PARAM_Filter = "filter";
	public static final String EXCLUDE_DISBALED = "excludeDisabled";

	public static final String SVC_PARAM_NEW_ProviderName = "providerName";
	public static final String SVC_PARAM_ProviderDisplayName = "providerDisplayName";
	public static final String SVC_PARAM_ProviderURL = "providerURL";

	public static final String SVC_PARAM_cleanAll = "cleanAll";

	/**
	 * Service names follow the folder-path:service form, with a dotted folder path before the
	 * colon.
	 */
	public static final String SVC_PROVIDER_LIST = "wm.cloudstreams.provider.lifecycle.ui:list";

	public static final String SVC_PARAM_SHOW_DOCTYPES = "showDoctypes";
	public static final String SVC_PARAM_CONFIGURATIONS_PREFIX = ".CONFIGURATIONS.";
	public static final String SVC_PARAM_ConnectorID = "connectorID";
	public static final String SVC_PARAM_ConnectorName = "connectorName";


	public static final String SVC_Connection_List = "wm.cloudstreams.connection.ui:list";

	public static final String SVC_Connector_List = "wm.cloudstreams.connector.lifecycle.ui:list";

	public static final String Connection_State = "connectionState";
	public static final String Connection_State_Enabled = "enabled";

	/**
	 * SVC_PARAM_ProviderKey equals SVC_PARAM_NEW_ProviderName, and SVC_PARAM_ProviderName equals
	 * SVC_PARAM_ProviderDisplayName, so each pair reads the same pipeline key.
	 */
	public static final String SVC_PARAM_ProviderKey = "providerName";
	public static final String SVC_PARAM_ProviderName = "providerDisplayName";

	/**
	 * The schema location is split into a relative directory and a file name, which callers must
	 * join.
	 */
	public static final String DICTIONARY_SCHEMA_PATH = "config/resources/connector/schema";
	public static final String DICTIONARY_SCHEMA = "DataDictionary.xsd";
	public static final String DICTIONARY_CONNECTOR_FOLDER = "dataDictionary";
	public static final String DICTIONARY_FILE_EXTENSION = ".datadictionary";

	public static final String CONNECTOR_PNG_FILE_EXTENSION = ".png";
}
