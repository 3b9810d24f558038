/*
 * Describes the settings for an account-level SAS connection: chosen services, resource types and
 * an optional endpoint suffix, on top of the credential and signature fields inherited from
 * AzureSASAuthConfig. The FieldType annotations declare how each field is presented, whether it is
 * required, and where its choices come from. The getters and setters read and write these fields.
 */
package com.zallador.cloudstreams.conn.impl.azure;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionConfiguration;

public class AzureAccountSASConfig extends AzureSASAuthConfig
{
	/**
	 * Required multi-select whose choices come from the named dynamic-values service, so the
	 * selection is held together in this one String.
	 */
	@FieldType(key="azure.signedServices", isRequired = true, modelType = FieldModelType.Meta, dynamicValues="cloudstreams.azure.sas.utils:signedServiceTypes" , isMultiSelect = true)
	protected String signedServices = null;

	/**
	 * Redeclared under its own key and marked hidden, so this field hides the inherited
	 * useStoredAccessPolicy; the inherited isUseStoredAccessPolicy and setUseStoredAccessPolicy
	 * act on the superclass field, not this one.
	 */
	@FieldType(key="azure.useStoredAccessPolicy", schemaType="boolean", modelType = FieldModelType.Meta, isHidden = true)
	protected boolean useStoredAccessPolicy = false;
	
	@FieldType(key = "azure.signedResourceTypes", isRequired = true, modelType = FieldModelType.Meta, dynamicValues="cloudstreams.azure.sas.utils:signedResourceTypes" , isMultiSelect = true)
	protected String signedResourceTypes = null;
	
	@FieldType(key = "azure.endpointSuffix", modelType = FieldModelType.Meta, schemaType="string")
	protected String endpointSuffix = "";
	
	/**
	 * Hides the inherited authSchemeType; the inherited getAuthSchemeType and setAuthSchemeType
	 * act on the superclass field, not this one.
	 */
	@FieldType(key="azure.sasAuthSchemeType", isRequired = true, isHidden = true, isContextProperty = true, allowedValues = {"azure_account_sas","azure_service_sas","azure_user_delegation_sas"})
	protected String authSchemeType = "azure_account_sas";
	
	public AzureAccountSASConfig() {
		super();
		// Runs after the superclass constructor and field initializers, so this class's
		// authSchemeType ends up as the account scheme.
		this.authSchemeType = "azure_account_sas";			
	}

	@Override
	public ConnectionType getConnectionType()
	{
		return ConnectionType.sagcloud_azure_account_sas;
	}

	@Override
	public ConfigGroup getGroup()
	{
		return ConfigGroup.AZURE_ACCOUNT_SAS_GROUP;
	}

	/**
	 * Does no extra processing at bind time; the field values are kept as they were set.
	 */
	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) throws ConnectionFactoryInvalidValueException
	{

	}

	public String getSignedServices()
	{
		return signedServices;
	}

	public void setSignedServices(String signedServices)
	{
		this.signedServices = signedServices;
	}
	
	public String getSignedResourceTypes() {
		return signedResourceTypes;
	}

	public void setSignedResourceTypes(String signedResourceTypes) {
		this.signedResourceTypes = signedResourceTypes;
	}

	public String getEndpointSuffix() {
		return endpointSuffix;
	}

	public void setEndpointSuffix(String endpointSuffix) {
		this.endpointSuffix = endpointSuffix;
	}

}
