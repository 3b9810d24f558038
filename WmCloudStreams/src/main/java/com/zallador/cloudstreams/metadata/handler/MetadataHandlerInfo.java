/*
 * Mutable holder that pairs a handler's name, version, connector type and schema file with a
 * metadata type and a class object. Every field starts null, and each getter returns exactly the
 * reference its setter stored, with no validation or copying.
 */
package com.zallador.cloudstreams.metadata.handler;

/**
 * Describes a metadata handler: its name, version, connector type, the model class bound by JAXB
 * and the schema that validates it.
 */
public class MetadataHandlerInfo {

	private String name;
	private String version;
	private String connectorType;
	private String schemaFile;
	private CloudstreamMetadataType type;
	/**
	 * Accepts any class. Nothing here checks it against type, connectorType or schemaFile, so
	 * keeping them consistent is up to the caller.
	 */
	private Class<?> cloudConnectorClass;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getConnectorType() {
		return connectorType;
	}

	public void setConnectorType(String connectorType) {
		this.connectorType = connectorType;
	}

	public String getSchemaFile() {
		return schemaFile;
	}

	public void setSchemaFile(String schemaFile) {
		this.schemaFile = schemaFile;
	}

	public CloudstreamMetadataType getType() {
		return type;
	}

	public void setType(CloudstreamMetadataType type) {
		this.type = type;
	}

	public Class<?> getCloudConnectorClass() {
		return cloudConnectorClass;
	}

	public void setCloudConnectorClass(Class<?> cloudConnectorClass) {
		this.cloudConnectorClass = cloudConnectorClass;
	}
}
