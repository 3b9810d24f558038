/*
 * Merges a listener's stored connection properties with the field defaults of the new connection
 * groups and writes the result back to the listener model. getAllFields flattens the new groups
 * into a map from key to default value. update applies that map to the old properties, so existing
 * values survive, new keys are added and keys the groups no longer define are removed.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class ListenerConnectionUpdater {

	private final UpdateListenerDelta delta;
	private final ListenerNodeModel listenerNodeModel;
	private final IData oldConnectionGroupProperties;
	private final IData[] newConnectionGroupProperties;

	ListenerConnectionUpdater(UpdateListenerDelta delta) {
		if (delta == null)
			throw new NullPointerException("delta can not be null");
		this.delta = delta;
		listenerNodeModel = this.delta.getListenerNodeModel();
		oldConnectionGroupProperties = this.delta.getOldConnectionGroupProperties();
		newConnectionGroupProperties = this.delta.getNewConnectionGroupProperties();

	}

	public void update() throws DetailedServiceException {
		// null new connection group properties: the connector is the same, the listener keeps its connection fields
		if (listenerNodeModel != null && newConnectionGroupProperties != null) {
			// For a key already present with a non-blank new default, a non-null String value is
			// kept, except hp.endpoint, which takes the new value. A null value is filled in from
			// the default. Values of other types, and keys whose default is blank, stay as they
			// were.
			IDataMap groupProperties = new IDataMap(oldConnectionGroupProperties);
			Map<String, String> fields = getAllFields(newConnectionGroupProperties);
			for (String fieldName : fields.keySet()) {
				String fieldValue = fields.get(fieldName);
				if (groupProperties.containsKey(fieldName)) {
					if (!StringUtil.isNullEmptyOrBlankString(fieldValue)) {
						Object o = groupProperties.get(fieldName);
						if (o != null) {
							if (o instanceof String) {
								String oldValue = (String) o;
								if (fieldName.equals("hp.endpoint")) {
									groupProperties.put(fieldName, fieldValue);
								} else {
									groupProperties.put(fieldName, oldValue);
								}
							}
						} else {
							groupProperties.put(fieldName, fieldValue);
						}
					}
				} else {
					if (!StringUtil.isNullEmptyOrBlankString(fieldValue)) {
						groupProperties.put(fieldName, fieldValue);
					}
				}
			}
			// Example: new fields {a: "x", b: ""} over old {a: "y", c: "z"}. a stays "y", b is not
			// added because its default is blank, and c is removed here.
			Set<String> keySet = groupProperties.keySet();
			for (String fieldName : keySet) {
				if (!fields.containsKey(fieldName)) {
					groupProperties.remove(fieldName);
				}
			}
			listenerNodeModel.setConnectionGroupProperties(groupProperties.getIData());
		}
	}

	/**
	 * Each group needs a non-null fields array. A key repeated within or across groups keeps the
	 * last default read.
	 */
	private Map<String, String> getAllFields(IData[] connectionGroupProperties) {
		Map<String, String> groupPropMap = new HashMap<String, String>();
		for (IData groupIData : connectionGroupProperties) {
			IData[] fields = (IData[]) ValuesEmulator.get(groupIData, "fields");
			for (IData field : fields) {
				String key = ValuesEmulator.getString(field, "propertyKey");
				String value = ValuesEmulator.getString(field, "defaultValue");
				groupPropMap.put(key, value);
			}
		}
		return groupPropMap;
	}
}
