package com.zallador.pg.config;

import com.zallador.pg.exceptions.PGException;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

/**
 * Supplies the Axis2 configuration context of the gateway. The context is built once, on first
 * use: from the repository (and axis2.xml) when one is configured, otherwise from the default
 * Axis2 configuration.
 */
public class PGConfigContextSupplier implements IConfigurationContextSupplier {

	private String repositoryPath;
	private String axis2XmlPath;
	private ConfigurationContext configurationContext;

	public synchronized ConfigurationContext getConfigurationContext() {
		if (configurationContext == null) {
			try {
				if (repositoryPath != null) {
					configurationContext = ConfigurationContextFactory
							.createConfigurationContextFromFileSystem(repositoryPath, axis2XmlPath);
				} else {
					configurationContext = ConfigurationContextFactory.createDefaultConfigurationContext();
				}
			} catch (Exception e) {
				throw new PGException(PGConfigContextSupplier.class, e, "0010.0076");
			}
		}
		return configurationContext;
	}

	public synchronized void setConfigurationContext(ConfigurationContext configurationContext) {
		this.configurationContext = configurationContext;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public String getAxis2XmlPath() {
		return axis2XmlPath;
	}

	public void setAxis2XmlPath(String axis2XmlPath) {
		this.axis2XmlPath = axis2XmlPath;
	}
}
