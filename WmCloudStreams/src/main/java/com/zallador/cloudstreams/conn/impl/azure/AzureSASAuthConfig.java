package com.zallador.cloudstreams.conn.impl.azure;

import com.zallador.cloudstreams.conn.api.ConnectorType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.impl.AuthenticationGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionFieldConstants;

/**
 * Fields shared by the three SAS schemes. Every field is a Meta setting except sasToken, and each
 * subclass sets authSchemeType in its own constructor.
 */
public abstract  class AzureSASAuthConfig extends AuthenticationGroup implements ConnectionFieldConstants
{
	@FieldType(key="azure.accountName", modelType = FieldModelType.Meta, isRequired = true, isOverride=true)
	protected String accountName = null;
	
	/**
	 * Flagged as encrypted and required. A SAS scheme needs it together with accountName.
	 */
	@FieldType(key="azure.accountKey", modelType = FieldModelType.Meta, isRequired = true, isEncrypted = true, isOverride=true)
	protected String accountKey = null;
		
	@FieldType(key="azure.useStoredAccessPolicy", schemaType="boolean", modelType = FieldModelType.Meta)
	protected boolean useStoredAccessPolicy = false;	
	
	@FieldType(key="azure.signedEncryptionScope", modelType = FieldModelType.Meta)
	protected String signedEncryptionScope = null;
	
	@FieldType(key="azure.signedStart", modelType = FieldModelType.Meta)
	protected String signedStart = null;

	/**
	 * Required, while signedStart above is optional. Both are kept as plain strings with no format
	 * check here.
	 */
	@FieldType(key="azure.signedExpiry",isRequired = true, modelType = FieldModelType.Meta)
	protected String signedExpiry = null;
	
	/**
	 * Multi-select whose choices come from the signedPermissions service. Every selection is held
	 * in one String.
	 */
	@FieldType(key="azure.signedPermission",modelType = FieldModelType.Meta,isRequired=true, dynamicValues="cloudstreams.azure.sas.utils:signedPermissions", isMultiSelect = true)
	protected String signedPermission = null;
	
	/**
	 * Only "https,http" or "https" are accepted. It is optional, so null leaves it unset.
	 */
	@FieldType(key="azure.signedProtocol",modelType = FieldModelType.Meta,allowedValues={"https,http", "https"})
	protected String signedProtocol = null;
	
	@FieldType(key="azure.signedIP", modelType = FieldModelType.Meta)
	protected String signedIP = null;
		
	/**
	 * The only Basic field, and it is exposed as a context property. It is required and
	 * formattable, unlike the Meta settings.
	 */
	@FieldType(key="azure.sasToken", schemaType="string", isContextProperty = true, isRequired = true, modelType = FieldModelType.Basic, isOverride =true, isFormattable = true)
	protected String sasToken = null;		
	
	@FieldType(key="azure.sasAuthSchemeType", isRequired = true, isHidden = true, isContextProperty = true, allowedValues = {"azure_account_sas","azure_service_sas","azure_user_delegation_sas"})
	protected String authSchemeType = null;
	
	public AzureSASAuthConfig()
	{
		super();
	}

	@Override
	public boolean isAlwaysIncluded()
	{
		return false;
	}

	@Override
	protected ConnectorType[] getSupportedConnectors()
	{
		ConnectorType types[] = new ConnectorType[1];
		types[0] = ConnectorType.REST;
		return types;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountKey() {
		return accountKey;
	}

	public void setAccountKey(String accountKey) {
		this.accountKey = accountKey;
	}

	public boolean isUseStoredAccessPolicy() {
		return useStoredAccessPolicy;
	}

	public void setUseStoredAccessPolicy(boolean useStoredAccessPolicy) {
		this.useStoredAccessPolicy = useStoredAccessPolicy;
	}

	public String getSignedEncryptionScope() {
		return signedEncryptionScope;
	}

	public void setSignedEncryptionScope(String signedEncryptionScope) {
		this.signedEncryptionScope = signedEncryptionScope;
	}	
	
	public String getSignedStart() {
		return signedStart;
	}

	public void setSignedStart(String signedStart) {
		this.signedStart = signedStart;
	}

	public String getSignedExpiry() {
		return signedExpiry;
	}

	public void setSignedExpiry(String signedExpiry) {
		this.signedExpiry = signedExpiry;
	}

	public String getSignedIP() {
		return signedIP;
	}

	public void setSignedIP(String signedIP) {
		this.signedIP = signedIP;
	}

	public String getSignedPermission() {
		return signedPermission;
	}

	public void setSignedPermission(String signedPermission) {
		this.signedPermission = signedPermission;
	}
	
	public String getSignedProtocol() {
		return signedProtocol;
	}

	public void setSignedProtocol(String signedProtocol) {
		this.signedProtocol = signedProtocol;
	}	

	public String getSasToken() {
		return sasToken;
	}

	public void setSasToken(String sasToken) {
		this.sasToken = sasToken;
	}
	
	public String getAuthSchemeType()
	{
		return authSchemeType;
	}

	public void setAuthSchemeType(String authSchemeType)
	{
		this.authSchemeType = authSchemeType;
	}
	
	
}
