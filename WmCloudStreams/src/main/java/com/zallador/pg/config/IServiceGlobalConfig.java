package com.zallador.pg.config;

import com.zallador.pg.exceptions.PGConfigurationException;

/**
 * Settings shared by all virtual services: how faults of the native provider are returned.
 */
public interface IServiceGlobalConfig {
	public boolean isSendNativeProviderFault();

	public void setSendNativeProviderFault(boolean sendNativeProviderFault);

	public String getFaultReason();

	public void setFaultReason(String faultReason);

	public void saveConfig() throws PGConfigurationException;
}
