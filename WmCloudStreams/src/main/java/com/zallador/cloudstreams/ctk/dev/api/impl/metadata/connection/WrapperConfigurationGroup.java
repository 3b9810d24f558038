/*
 * Turns a configurable group into an IData record for metadata display: the group's name, labels
 * and flags, a "connectionType" for authentication groups, and a "fields" array in which each
 * config field value is converted by WrapperConfigurationGroupField.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata.connection;

import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.IConfigurableGroup;
import com.zallador.cloudstreams.conn.impl.AuthenticationGroup;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;

public class WrapperConfigurationGroup {

	/**
	 * The ConfigurableGroup configured.
	 */
	private IConfigurableGroup configGroup;

	/**
	 * Only the reference is stored; toIData reads the group on every call, so changes made to it
	 * later show up in later output.
	 */
	public WrapperConfigurationGroup(IConfigurableGroup group) {
		configGroup = group;
	}

	public IData toIData() {
		IData configGroupIData = IDataFactory.create();

		String name = configGroup.getAlias();
		// The alias fills both "type" and "name".
		ValuesEmulator.put(configGroupIData, "type", name);
		ValuesEmulator.put(configGroupIData, "name", name);
		ValuesEmulator.put(configGroupIData, "displayName", configGroup.getDisplayName());

		String description = configGroup.getDescription();
		// A null description leaves the "description" key out entirely, so readers must treat its
		// absence as no description.
		if (description != null) {
			ValuesEmulator.put(configGroupIData, "description", description);
		}

		ValuesEmulator.put(configGroupIData, "alwaysInclude", configGroup.isAlwaysIncluded());

		ValuesEmulator.put(configGroupIData, "groupCategory", configGroup.getGroupCategory().getValue());

		// Only authentication groups get "connectionType", written as the enum constant's name.
		if (configGroup instanceof AuthenticationGroup) {
			AuthenticationGroup authGroup = (AuthenticationGroup) configGroup;
			ValuesEmulator.put(configGroupIData, "connectionType", authGroup.getConnectionType().name());
		}

		List<IData> list = new ArrayList<IData>();
		// Fields keep the iteration order of getConfigFieldValues; with no values the "fields"
		// array is empty, not absent.
		for (ConfigFieldValue configField : configGroup.getConfigFieldValues()) {
			WrapperConfigurationGroupField wrapperField = new WrapperConfigurationGroupField(configField);
			list.add(wrapperField.toIData());
		}
		ValuesEmulator.put(configGroupIData, "fields", list.toArray(new IData[0]));

		return configGroupIData;
	}

}
