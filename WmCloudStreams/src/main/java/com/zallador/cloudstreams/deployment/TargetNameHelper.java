/*
 * Reads the configured target name from the global placeholder properties. It gives an empty
 * string when those properties are unavailable or the value is empty.
 */
package com.zallador.cloudstreams.deployment;

import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.StringUtils;

import java.util.Properties;

public class TargetNameHelper {

	public static final String PROP_TARGET_NAME = "pg.policygateway.targetName";
	
	public static String getTargetName(){
		Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
		String tgtName = cfgProps != null ? cfgProps.getProperty(PROP_TARGET_NAME) : "";
		return StringUtils.isEmpty(tgtName) ? "" : tgtName;
	}
}
