package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.GroupCategoryType;

/**
 * 
 * A builder class for the Custom field configuration group. 
 *
 * <p>This configuration group is for storing any custom parameters that do not fit into any of the preexisting
 * configuration groups for connections. 
 * 
 */
public class CustomConfig extends BaseConfigurableGroup 
{		

	@Override
	public boolean isAlwaysIncluded() {
		return false;
	}

	@Override
	public ConfigGroup getGroup() {
		return ConfigGroup.CUSTOM_GROUP;
	}

	/**
	 * Any combination of custom values is accepted, because nothing is checked at bind time.
	 */
	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) 
			throws ConnectionFactoryInvalidValueException
	{
		// no validation needed here
	}

	@Override
	public GroupCategoryType getGroupCategory() {
		return GroupCategoryType.CUSTOM;
	}

}
