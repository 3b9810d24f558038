package com.zallador.cloudstreams.metadata;

import java.util.Collection;

/**
 * 
 * This interface defines the contract to pass relevant configuration details to the metadata datastore. It contains the common methods to set,
 * read configuration details.
 * 
 */
public interface IMetadataConfig {

	/**
	 * Reads a configuration value by name; getPropertyNames lists the names that are set.
	 */
	public String getPropertyValue(String propertyName);

	public Collection<String> getPropertyNames();

	public void setPropertyValue(String propertyName, String propertyValue);
}
