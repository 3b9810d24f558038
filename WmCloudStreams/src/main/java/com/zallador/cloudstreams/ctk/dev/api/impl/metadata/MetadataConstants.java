/*
 * Key names and fixed values used to read requests and build metadata responses in IData
 * documents, for example SOURCE, TARGET and CATEGORY in MappingMetadata and CONNECTOR_TYPE and
 * GROUPS in ConnectionMetadata.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata;

public class MetadataConstants {

	/**
	 * Key under which the field metadata of the returned groups is stored.
	 */
	public static final String METADATA = "metadata";
	public static final String DISPLAY_NAME = "displayName";
	public static final String DESCRIPTION = "description";
	
	public static final String REST = "REST";
	public static final String SOAP = "SOAP";
	
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String STYLE = "style";
	public static final String DATA_TYPE = "dataType";
	public static final String DEFAULT_VALUE = "defaultValue";
	public static final String CATEGORY = "category";
	public static final String GROUPS = "groups";
	public static final String CATEGORY_FILTERS = "categoryFilters";
	/**
	 * Input key whose value must name an AuthTypeFilter constant such as "REST" or "SOAP".
	 */
	public static final String CONNECTOR_TYPE = "connectorType";
	
	/**
	 * SOURCE and TARGET are read as request inputs and then overwritten with the result arrays.
	 */
	public static final String SOURCE = "source";
	public static final String SOURCES = "sources";
	public static final String SOURCE_NAME = "sourceName";
	
	public static final String TARGET = "target";
	public static final String TARGETS = "targets";
	public static final String TARGET_NAME = "targetName";
	
	/**
	 * The key's value is the singular "apiVersion", unlike the constant's name.
	 */
	public static final String API_VERSIONS = "apiVersion";
	public static final String MAJOR_VERSION = "majorVersion";
	public static final String MINOR_VERSION = "minorVersion";	
	public static final String SUB_MINOR_VERSION = "subMinorVersion";
	public static final String LATEST_API_LEVEL = "latestApiLevel";
	public static final String API_LEVEL = "apiLevel";
	
	public static final String SYSTEM_PARAMS = "systemParameters";
	
	public static final String ABSTRACT_OBJECT = "abstractObject";
	public static final String PROPERTIES = "properties";
	
	public static final String CONNECTOR = "connector";
	public static final String SERVICE = "service";
	public static final String INTERACTION = "interaction";
	public static final String SYSTEM_PROPERTIES = "systemProperties";
	public static final String ALLOWED_VALUES = "allowedValues";

	public static final String SPEC = "spec";
	public static final String LOOKUP = "Lookup";
	
	public static final String CONTEXT = "context";
	public static final String CONTEXT_IN = "IN";
	public static final String CONTEXT_OUT = "OUT";
	public static final String CONTENT_TYPE = "contentType";
	public static final String BUILDER_TYPE = "builderType";
	public static final String MESSAGE_FORMATTER_TYPE = "messageFormatterType";
	public static final String BINARY = "Binary";
	
	/**
	 * These values are the same as the constant names of ParameterStyleDescriptor; for example,
	 * CFG_PARAM is "internal", which matches ParameterStyleDescriptor.internal.
	 */
	public static final String QUERY = "query";
	public static final String QUERY_RECORD = "record";
	public static final String URI_CONTEXT = "uriContext";
	public static final String FORM_ENCODED = "formEncoded";
	public static final String CFG_PARAM = "internal";
	
	
}
