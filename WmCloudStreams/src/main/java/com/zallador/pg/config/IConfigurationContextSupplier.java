package com.zallador.pg.config;

import org.apache.axis2.context.ConfigurationContext;

/**
 * Supplies the Axis2 configuration context that the gateway deploys its services into.
 */
public interface IConfigurationContextSupplier {
	public ConfigurationContext getConfigurationContext();
}
