package com.zallador.pg.util.spring;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.Resource;

/**
 * Resolves the ${...} placeholders of the gateway's Spring file from its settings file and keeps
 * the settings loaded, so that the rest of the gateway reads (and the administration pages
 * rewrite) the same properties.
 */
public class PGPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

	private static final Properties ALL_PROPERTIES = new Properties();
	private static volatile File propertyFile;

	@Override
	public void setLocation(Resource location) {
		super.setLocation(location);
		rememberFile(location);
	}

	@Override
	public void setLocations(Resource... locations) {
		super.setLocations(locations);
		if (locations != null && locations.length > 0) {
			rememberFile(locations[0]);
		}
	}

	private static void rememberFile(Resource location) {
		try {
			if (location != null && location.isFile()) {
				propertyFile = location.getFile();
			}
		} catch (IOException e) {
			propertyFile = null;
		}
	}

	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props)
			throws BeansException {
		synchronized (ALL_PROPERTIES) {
			ALL_PROPERTIES.clear();
			ALL_PROPERTIES.putAll(props);
		}
		super.processProperties(beanFactory, props);
	}

	/**
	 * The loaded settings; empty until the Spring context has been read. Changes made to it are
	 * seen by every reader.
	 */
	public static Properties getAllProperties() {
		return ALL_PROPERTIES;
	}

	/**
	 * The settings file the properties were loaded from, or null when they came from no file.
	 */
	public static File getPropertyFile() {
		return propertyFile;
	}
}
