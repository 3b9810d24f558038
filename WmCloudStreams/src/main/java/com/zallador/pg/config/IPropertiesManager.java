package com.zallador.pg.config;

import java.util.Properties;

/**
 * Loads and saves a persisted Properties object.
 */
public interface IPropertiesManager {
	/**
	 * Bean name under which the properties manager is looked up.
	 */
	public final static String OBSERVABLE_MANAGER_BEAN = "filePropertiesManager";
	
    /**
     * Reports success as a boolean instead of throwing.
     */
    public boolean saveProperties(Properties properties);
    
    public Properties getProperties();
}
