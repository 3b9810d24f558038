/*
 * Renders a configurable connection group as IData: its alias as name, its display name, an
 * optional description and an alwaysInclude flag. Each of its configured field values is wrapped
 * in WrapperConfigField, and the field records are stored as an array under fields.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.IConfigurableGroup;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class WrapperConfigurableGroup {

	private IConfigurableGroup configGroup;

	public WrapperConfigurableGroup(IConfigurableGroup group) {
		this.configGroup = group;
	}

	public IData toIData() {

		IData idata = IDataFactory.create();
        IDataCursor cursor = idata.getCursor();

        IDataUtil.put(cursor, "name", configGroup.getAlias());
        IDataUtil.put(cursor, "displayName", configGroup.getDisplayName());
        String description = configGroup.getDescription();
        // The description key is left out entirely when the group has none, instead of being
        // stored as null.
        if (description != null) {
        	IDataUtil.put(cursor, "description", description);
        }
        // Stored as the text "true" or "false" rather than as a Boolean.
        IDataUtil.put(cursor, "alwaysInclude", String.valueOf(configGroup.isAlwaysIncluded()));

        List<IData> list = new ArrayList<IData>();
        for (ConfigFieldValue configField : configGroup.getConfigFieldValues()) {
        	WrapperConfigField wrapperField = new WrapperConfigField(configField);
        	list.add(wrapperField.toIData());
		}

        IDataUtil.put(cursor, "fields", list.toArray(new IData[0]));
        return idata;
	}
}
