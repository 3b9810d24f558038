/*
 * Holds the credential and signature settings shared by the Azure SAS authentication groups:
 * account name and key, signed start, expiry, permissions, protocol, IP, encryption scope, the SAS
 * token and the scheme type. The FieldType annotations mark which fields are required, encrypted,
 * hidden, context properties or limited to fixed values. Subclasses supply the connection type and
 * group, and this class restricts all of them to the REST connector.
 */
package com.zallador.cloudstreams.conn.impl.azure;

import com.zallador.cloudstreams.conn.api.ConnectorType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.impl.AuthenticationGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionFieldConstants;

public abstract  class AzureSASAuthConfig extends AuthenticationGroup implements ConnectionFieldConstants
{
	@FieldType(key=AZURE_ACCOUNT_NAME, modelType = FieldModelType.Meta, isRequired = true, isOverride=true)
	protected String accountName = null;
	
	/**
	 * Marked encrypted and required, with isOverride set like the account name and token.
	 */
	@FieldType(key=AZURE_ACCOUNT_KEY, modelType = FieldModelType.Meta, isRequired = true, isEncrypted = true, isOverride=true)
	protected String accountKey = null;
		
	@FieldType(key=AZURE_SAS_USE_STORED_ACCESS_POLICY, schemaType="boolean", modelType = FieldModelType.Meta)
	protected boolean useStoredAccessPolicy = false;	
	
	@FieldType(key=AZURE_SIGNED_ENCRYPTION_SCOPE, modelType = FieldModelType.Meta)
	protected String signedEncryptionScope = null;
	
	@FieldType(key=AZURE_SIGNED_START, modelType = FieldModelType.Meta)
	protected String signedStart = null;

	/**
	 * Expiry is required while the start is optional, so a token can be described with only an end
	 * time.
	 */
	@FieldType(key=AZURE_SIGNED_EXPIRY,isRequired = true, modelType = FieldModelType.Meta)
	protected String signedExpiry = null;
	
	/**
	 * Multi-select backed by the named dynamic-values service, so several permissions are stored
	 * together in this single String.
	 */
	@FieldType(key=AZURE_SIGNED_PERMISSION,modelType = FieldModelType.Meta,isRequired=true, dynamicValues="cloudstreams.azure.sas.utils:signedPermissions", isMultiSelect = true)
	protected String signedPermission = null;
	
	/**
	 * Only the two listed values are allowed: "https,http" permits either protocol, and "https"
	 * permits only HTTPS.
	 */
	@FieldType(key=AZURE_SIGNED_PROTOCOL,modelType = FieldModelType.Meta,allowedValues={"https,http", "https"})
	protected String signedProtocol = null;
	
	@FieldType(key=AZURE_SIGNED_IP, modelType = FieldModelType.Meta)
	protected String signedIP = null;
		
	/**
	 * Unlike the Meta fields above, the token is a Basic field, a context property and
	 * formattable, so its value goes through whatever formatting the framework applies to
	 * formattable fields.
	 */
	@FieldType(key=AZURE_SAS_TOKEN, schemaType="string", isContextProperty = true, isRequired = true, modelType = FieldModelType.Basic, isOverride =true, isFormattable = true)
	protected String sasToken = null;		
	
	@FieldType(key=AZURE_SAS_AUTH_SCHEME_TYPE, isRequired = true, isHidden = true, isContextProperty = true, allowedValues = {AZURE_ACCOUNT_SAS_AUTH_SCHEME,AZURE_SERVICE_SAS_AUTH_SCHEME,AZURE_USER_DELEGATION_SAS_AUTH_SCHEME})
	protected String authSchemeType = null;
	
	public AzureSASAuthConfig()
	{
		super();
	}

	/**
	 * Returning false keeps this authentication group from being included on every connection.
	 */
	@Override
	public boolean isAlwaysIncluded()
	{
		return false;
	}

	@Override
	protected ConnectorType[] getSupportedConnectors()
	{
		// A one-element array, so REST is the only connector these SAS groups support.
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
