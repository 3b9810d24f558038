/*
 * Handles the LargeFileConfig group of dynamic variables: getAssetType selects that group, and the
 * inherited process writes it into the shared wst-config.properties file.
 */
package com.zallador.cloudstreams.dynamicvariables.processors;

import com.zallador.cloudstreams.dynamicvariables.DynamicVariablesConstants;
import com.zallador.is.dynamicvariables.DynamicVariablesException;

import java.util.Properties;

public class LargeFileConfigProcessor extends WSTConfigPropertiesProcessor {

	@Override
    public String getAssetType()
    {
        return "LargeFileConfig";
    }

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		
		super.process(p);
	}

	public String getType() {
		return DynamicVariablesConstants.CLS_ASSET_TYPE_LARGEFILE;
	}

}
