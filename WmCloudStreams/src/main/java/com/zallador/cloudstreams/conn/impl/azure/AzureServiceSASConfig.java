/*
 * Holds the service-level SAS connection settings as annotated fields on top of the fields shared
 * through AzureSASAuthConfig, each annotation giving the key, whether it is required and where its
 * choices come from. The constructor pins authSchemeType to azure_service_sas, and
 * getConnectionType and getGroup tie the config to the service SAS connection type and group.
 * Several fields reuse names from the parent, so each class keeps its own copy, and only the auth
 * scheme accessors are overridden to reach the copy declared here. The other methods are plain
 * getters and setters without checks, and onBind does nothing.
 */
package com.zallador.cloudstreams.conn.impl.azure;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionConfiguration;

/**
 * Service-level SAS settings: the policy identifier, the target resource and its names, table key
 * bounds, and response header overrides.
 */
public class AzureServiceSASConfig extends AzureSASAuthConfig
{
	// signedidentifier
	@FieldType(key="azure.signedIdentifier", isRequired = true, modelType = FieldModelType.Meta)
	protected String signedIdentifier = null;

	/**
	 * Single choice from the signedResource service, not a multi-select like signedPermission.
	 */
	@FieldType(key="azure.signedResource", schemaType="string", isRequired = true, modelType = FieldModelType.Meta ,dynamicValues="cloudstreams.azure.sas.utils:signedResource")
	protected String signedResource = null;
	
	/**
	 * The blob, container, queue, file, share and table names are all declared required. The first
	 * five have package-private access.
	 */
	@FieldType(key="azure.blobName", schemaType="string", isRequired = true, modelType = FieldModelType.Meta)
	String blobName = null;
	/**
	 * Declared required alongside blobName whichever signedResource is chosen; no code here ties a
	 * name field to the chosen resource.
	 */
	@FieldType(key="azure.containerName", schemaType="string", isRequired = true, modelType = FieldModelType.Meta)
	String containerName = null;	
	/**
	 * Optional and kept as a string, so a depth such as 2 is stored as the text "2" and never
	 * parsed here.
	 */
	@FieldType(key = "azure.signedDirectoryDepth", modelType = FieldModelType.Meta, schemaType="string")
	protected String signedDirectoryDepth = null;
	
	@FieldType(key="azure.queueName", schemaType="string", isRequired = true, modelType = FieldModelType.Meta)
	String queueName = null;
	
	@FieldType(key="azure.fileName", schemaType="string", isRequired = true, modelType = FieldModelType.Meta)
	String fileName = null;
	@FieldType(key="azure.shareName", schemaType="string", isRequired = true, modelType = FieldModelType.Meta)
	String shareName = null;
	
	@FieldType(key="azure.tableName",schemaType="string", isRequired = true, modelType = FieldModelType.Meta)
	protected String tableName = null;	
	/**
	 * The startPk, startRk, endPk and endRk bounds are optional, and each stays null unless set.
	 */
	@FieldType(key="azure.startPk", schemaType="string",modelType = FieldModelType.Meta)
	protected String startPk = null;
	@FieldType(key="azure.startRk",schemaType="string", modelType = FieldModelType.Meta)
	protected String startRk = null;
	@FieldType(key="azure.endPk", schemaType="string",modelType = FieldModelType.Meta)
	protected String endPk = null;
	@FieldType(key="azure.endRk", schemaType="string",modelType = FieldModelType.Meta)
	protected String endRk = null;
	
	/**
	 * This and the fields down to signedIP reuse names declared in AzureSASAuthConfig and hide
	 * them: inherited accessors such as getSignedStart and setSignedStart are not overridden here,
	 * so they read and write the parent's copy and never reach these fields.
	 */
	@FieldType(key="azure.useStoredAccessPolicy", schemaType="boolean", modelType = FieldModelType.Meta)
	protected boolean useStoredAccessPolicy = false;	
	
	@FieldType(key="azure.signedEncryptionScope", modelType = FieldModelType.Meta)
	protected String signedEncryptionScope = null;
	
	@FieldType(key="azure.signedStart", modelType = FieldModelType.Meta)
	protected String signedStart = null;

	@FieldType(key="azure.signedExpiry",isRequired = true, modelType = FieldModelType.Meta)
	protected String signedExpiry = null;
	
	/**
	 * Keeps the required flag, the multi-select and the signedPermissions choice source that the
	 * parent's declaration uses, but names its key as a literal string.
	 */
	@FieldType(key="azure.signedPermission",isRequired = true, modelType = FieldModelType.Meta, dynamicValues="cloudstreams.azure.sas.utils:signedPermissions", isMultiSelect = true)
	protected String signedPermission = null;
	
	@FieldType(key="azure.signedProtocol",modelType = FieldModelType.Meta,allowedValues={"https,http", "https"})
	protected String signedProtocol = null;
	
	@FieldType(key="azure.signedIP", modelType = FieldModelType.Meta)
	protected String signedIP = null;
	
	/**
	 * Optional response header overrides. Each stays null unless set.
	 */
	@FieldType(key="azure.responseContentDisposition", schemaType="string", modelType = FieldModelType.Meta)
	protected String responseContentDisposition = null;
	@FieldType(key="azure.responseContentEncoding", schemaType="string", modelType = FieldModelType.Meta)
	protected String responseContentEncoding = null;
	@FieldType(key="azure.responseContentLanguage", schemaType="string", modelType = FieldModelType.Meta)
	protected String responseContentLanguage = null;
	@FieldType(key="azure.responseContentType", schemaType="string", modelType = FieldModelType.Meta)
	protected String responseContentType = null;
		
	@FieldType(key="azure.responseCacheControl", schemaType="string", modelType = FieldModelType.Meta)
	protected String responseCacheControl = null;
	
	/**
	 * Hides the parent's authSchemeType, whose initializer is null; this initializer already gives
	 * azure_service_sas before the constructor body runs.
	 */
	@FieldType(key="azure.sasAuthSchemeType", isRequired = true, isHidden = true, isContextProperty = true, allowedValues = {"azure_account_sas","azure_service_sas","azure_user_delegation_sas"})
	protected String authSchemeType = "azure_service_sas";
	
	/**
	 * Pins the scheme to azure_service_sas, one of the three values allowed for
	 * azure.sasAuthSchemeType.
	 */
	public AzureServiceSASConfig() {
		// Runs the parent constructor first, which leaves the parent's own authSchemeType at null.
		super();
		// Assigns this class's authSchemeType, repeating its initializer; the parent's field is
		// not touched and stays null.
		this.authSchemeType = "azure_service_sas";			
	}
	
	
	/**
	 * With getGroup, ties this config to the service SAS connection type and group, where
	 * AzureAccountSASConfig returns the account SAS ones.
	 */
	@Override
	public ConnectionType getConnectionType()
	{
		return ConnectionType.sagcloud_azure_service_sas;
	}

	@Override
	public ConfigGroup getGroup()
	{
		return ConfigGroup.AZURE_SERVICE_SAS_GROUP;
	}

	/**
	 * Overridden so that a caller holding an AzureSASAuthConfig reference gets the field declared
	 * here, azure_service_sas after construction, instead of the parent's null.
	 */
	@Override
	public String getAuthSchemeType() {
		return authSchemeType;
	}

	/**
	 * Writes the same field the getter above reads, so a value set here is what getAuthSchemeType
	 * returns; it is not checked against the three allowed values.
	 */
	@Override
	public void setAuthSchemeType(String authSchemeType) {
		this.authSchemeType = authSchemeType;
	}

	/**
	 * Empty, so binding neither validates nor derives any field, and a required field left null
	 * stays null.
	 */
	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) throws ConnectionFactoryInvalidValueException
	{
	}

	
	
	/**
	 * Returns the identifier as stored; it stays null until set, even though the annotation marks
	 * it required.
	 */
	public String getSignedIdentifier() {
		return signedIdentifier;
	}


	public void setSignedIdentifier(String signedIdentifier) {
		this.signedIdentifier = signedIdentifier;
	}


	/**
	 * Returns the stored choice; the setter below accepts any string, and the list from the
	 * signedResource service is not enforced here.
	 */
	public String getSignedResource() {
		return signedResource;
	}


	public void setSignedResource(String signedResource) {
		this.signedResource = signedResource;
	}


	public String getSignedDirectoryDepth() {
		return signedDirectoryDepth;
	}


	public void setSignedDirectoryDepth(String signedDirectoryDepth) {
		this.signedDirectoryDepth = signedDirectoryDepth;
	}	
	
	/**
	 * Each name accessor stores and returns the value unchanged, without trimming, a null check or
	 * a check against the chosen resource.
	 */
	public String getBlobName() {
		return blobName;
	}


	public void setBlobName(String blobName) {
		this.blobName = blobName;
	}

	public String getContainerName() {
		return containerName;
	}


	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}	
	
	public String getQueueName() {
		return queueName;
	}


	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}


	public String getFileName() {
		return fileName;
	}


	public void setFileName(String fileName) {
		this.fileName = fileName;
	}


	public String getShareName() {
		return shareName;
	}


	public void setShareName(String shareName) {
		this.shareName = shareName;
	}	
	

	/**
	 * Reads the same field as getResponsecontentLanguage, so either getter returns the same value.
	 */
	public String getResponseContentLanguage() {
		return responseContentLanguage;
	}


	public void setResponseContentLanguage(String responseContentLanguage) {
		this.responseContentLanguage = responseContentLanguage;
	}
	
	
	public String getTableName() {
		return tableName;
	}


	public void setTableName(String tableName) {
		this.tableName = tableName;
	}


	public String getStartPk() {
		return startPk;
	}


	/**
	 * The start and end bound setters store the given value unchanged, including null.
	 */
	public void setStartPk(String startpk) {
		this.startPk = startpk;
	}


	public String getStartRk() {
		return startRk;
	}


	public void setStartRk(String startrk) {
		this.startRk = startrk;
	}


	public String getEndPk() {
		return endPk;
	}


	public void setEndPk(String endpk) {
		this.endPk = endpk;
	}


	public String getEndRk() {
		return endRk;
	}


	public void setEndRk(String endrk) {
		this.endRk = endrk;
	}


	public String getResponseContentDisposition() {
		return responseContentDisposition;
	}


	public void setResponseContentDisposition(String responseContentDisposition) {
		this.responseContentDisposition = responseContentDisposition;
	}


	public String getResponseContentType() {
		return responseContentType;
	}


	public void setResponseContentType(String responseContentType) {
		this.responseContentType = responseContentType;
	}


	public String getResponseContentEncoding() {
		return responseContentEncoding;
	}


	public void setResponseContentEncoding(String responseContentEncoding) {
		this.responseContentEncoding = responseContentEncoding;
	}


	/**
	 * Same field as getResponseContentLanguage and differs only in casing. Both pairs must keep
	 * using responseContentLanguage.
	 */
	public String getResponsecontentLanguage() {
		return responseContentLanguage;
	}


	public void setResponsecontentLanguage(String responseContentLanguage) {
		this.responseContentLanguage = responseContentLanguage;
	}


	/**
	 * Last response header accessor pair; like the others it passes the value through untouched.
	 */
	public String getResponseCacheControl() {
		return responseCacheControl;
	}


	public void setResponseCacheControl(String responseCacheControl) {
		this.responseCacheControl = responseCacheControl;
	}


	
	
}
