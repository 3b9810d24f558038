/*
 * Holds the username, password, domain, auth scheme type, preemptive flag and NTLM workstation for
 * a REST or SOAP connection. The @FieldType annotations describe how each value is modelled,
 * encrypted, hidden or overridden. onBind is the only check: it fills in a default auth scheme and
 * rejects unknown ones. toString gives a one-line dump for the logs in which the password is
 * masked.
 */
package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.ConnectorType;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CredentialsConfig extends AuthenticationGroup 
	implements ConnectionConstants, ConnectionFieldConstants
{
	 @FieldType(key=CR_USERNAME, modelType=FieldModelType.Basic, isContextProperty=true, isOverride=true, isFormattable=true)
	 protected String username = null;	
	 
	 /**
	  * Marked isEncrypted, and toString never prints it in clear, only through
	  * StringUtil.maskSensitiveString.
	  */
	 @FieldType(key=CR_PASSWORD, isEncrypted=true, modelType=FieldModelType.Basic, isContextProperty=true, isOverride=true, isFormattable=true)
	 protected String password = null;

	 /**
	  * Defaults to the none scheme, and onBind restores that default whenever the value has been
	  * set to null or "".
	  */
	 @FieldType(key=CR_AUTH_SCHEME_TYPE, modelType=FieldModelType.Basic, isRequired=true,
			 allowedValues={CR_AUTH_SCHEME_TYPE_BASIC, CR_AUTH_SCHEME_TYPE_NONE, CR_AUTH_SCHEME_TYPE_NTLM})	 
	 protected String authType = CR_AUTH_SCHEME_TYPE_NONE;

	 /**
	  * HCClientAdapter.createHttpClientContext copies this flag and the auth type into every HTTP
	  * client context it creates.
	  */
	 @FieldType(key=CR_PREEMPTIVE_AUTH, schemaType="boolean", isOverride=true)	 
	 protected boolean preemptive = false;
	 
	 @FieldType(key=CR_DOMAIN, isContextProperty=true, isOverride=true, isFormattable=true)	 
	 protected String domain = null;

	 /*
	  * Handle to an internally stored password, if any.
	  */
	 protected String passwordHandle = null;

	 /*
	  * Factory for the auth scheme in use.
	  */
	 @FieldType(key=CR_AUTH_SCHEME_ACTIVATOR_FACTORY, isHidden=true, isContextProperty=false)	 
	 protected String authSchemeFactory = null;

	 /*
	  * Workstation name used by the NTLM auth scheme.
	  */
	 @FieldType(key=CR_NTLM_WORKSTATION, isHidden=true, isContextProperty=false)	 
	 protected String workstation = null;
	 	 
	 public String getWorkstation() {
		return workstation;
	 }
	 
	 public void setWorkstation(String workstation) {
		this.workstation = workstation;
	 }
	 
	@Override
	public ConfigGroup getGroup() {
		return ConfigGroup.CREDENTIALS_GROUP;
	}	
	
	
	@Override
	public boolean isAlwaysIncluded() {
		return false;
	}
	
	/*
	 * Restricts these credentials to REST and SOAP connectors.
	 */
	@Override
	protected ConnectorType[] getSupportedConnectors() {
		ConnectorType[] cTypes = {ConnectorType.REST, ConnectorType.SOAP};
		return cTypes;
	}
		
	public String getUsername() {
		return username;
	}		
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
			return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}	

	public String getPasswordHandle() {
		return passwordHandle;
	}
	
	public void setPasswordHandle(String passwordHandle) {
		this.passwordHandle = passwordHandle;
	}
	
	
	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) 
			throws ConnectionFactoryInvalidValueException
	{
		List<String> validValues = new ArrayList<String>();
		validValues.add(CR_AUTH_SCHEME_TYPE_BASIC);
		validValues.add(CR_AUTH_SCHEME_TYPE_NONE);
		validValues.add(CR_AUTH_SCHEME_TYPE_SPNEGO);
		validValues.add(CR_AUTH_SCHEME_TYPE_NTLM);
		
		// The empty value is normalised first because a null or "" auth type would otherwise miss
		// the list and fail validation. Example: an authType of "" becomes none and passes, while
		// an unlisted value such as "custom" reaches raiseInvalidValueExceptionAndLog.
		if (StringUtils.isEmpty(getAuthType())) {
			setAuthType(CR_AUTH_SCHEME_TYPE_NONE);
		}
		
		if (!validValues.contains(getAuthType())) {
			// The field key and the offending value are passed both as message arguments and as
			// separate parameters, so the reported error names the field that failed.
			ConnectionFactoryLogger.getInstance().raiseInvalidValueExceptionAndLog("0300.0099", 
				new Object[]{CR_AUTH_SCHEME_TYPE, getAuthType()}, null, CR_AUTH_SCHEME_TYPE, getAuthType());			
		}
		
		// Logged only after validation, and through toString, so the password appears masked.
		ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0146", new Object[]{"Credentials", toString()});
	}
	
	public String getDomain() {
		return domain;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}		
	
	public boolean isPreemptive() {
		return preemptive;
	}
	
	public void setPreemptive(boolean isPreemptive) {
		this.preemptive = isPreemptive;
	}	
	
	public String getAuthType() {
		return authType;
	}	

	public void setAuthType(String authType) {
		this.authType = authType;
	}
	
	public String getAuthSchemeFactory() {
		return authSchemeFactory;
	}	

	public void setAuthSchemeFactory(String authSchemeActivatorFactory) {
		this.authSchemeFactory = authSchemeActivatorFactory;
	}	

	
	@Override
	public String toString() {
		StringBuffer credentialsConfigSb = new StringBuffer();
		// Fields print in a fixed order: username, password, auth type, preemptive, domain,
		// factory and workstation. A null field prints as the word null.
		credentialsConfigSb.append("[").append(CR_USERNAME).append("=").append(username)
			.append(", ").append(CR_PASSWORD).append("=").append(StringUtil.maskSensitiveString(password))
			.append(", ").append(CR_AUTH_SCHEME_TYPE).append("=").append(authType)
			.append(", ").append(CR_PREEMPTIVE_AUTH).append("=").append(preemptive)
			.append(", ").append(CR_DOMAIN).append("=").append(domain)
			.append(", ").append(CR_AUTH_SCHEME_ACTIVATOR_FACTORY).append("=").append(authSchemeFactory)
			.append(", ").append(CR_NTLM_WORKSTATION).append("=").append(workstation)
			.append("]");
		return credentialsConfigSb.toString();
	}

	
	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.sagcloud_credentials;
	}

}
