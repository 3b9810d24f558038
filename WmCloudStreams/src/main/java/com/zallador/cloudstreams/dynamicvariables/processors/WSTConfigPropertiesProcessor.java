/*
 * Base class for processors that write one group of dynamic variables into wst-config.properties.
 * process groups the incoming properties and takes the group named by the subclass's getAssetType.
 * It then passes that group, together with the resolved file, to the inherited processProperties.
 */
package com.zallador.cloudstreams.dynamicvariables.processors;

import com.zallador.cloudstreams.deployer.ns.assets.rt.utils.CloudStreamsConfigFileAccessor;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.processors.PropertiesDynamicVariablesProcessor;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public abstract class WSTConfigPropertiesProcessor extends
		PropertiesDynamicVariablesProcessor {

	public void process(Properties p) throws DynamicVariablesException {
		Map<String, Properties> cloudStreamsProperties = DynamicVariablesHelper
				.groupProperties(p);

		Properties largeFileConfigProps = cloudStreamsProperties
				.get(getAssetType());

		Resources resources = Server.getResources();
		CloudStreamsConfigFileAccessor csConfigFileAccessor = new CloudStreamsConfigFileAccessor(resources);
		File wstConfigPropertiesFile = csConfigFileAccessor.getWSTConfigPropertiesFile();
		// When the properties file does not exist, nothing is written and no error is raised.
		if (wstConfigPropertiesFile.exists()) {
			super.processProperties(wstConfigPropertiesFile,
					largeFileConfigProps);
		}
	}

	/**
	 * The group key looked up in the grouped properties, such as DatabaseConfig or
	 * LargeFileConfig.
	 */
	public abstract String getAssetType();
}
