/*
 * Merges a connection's current overridable group properties into the custom connection groups
 * held by the service node model of an UpdateDelta. update resolves the model's default
 * connection, asks the connection metadata service for its group properties, and passes them with
 * the model's groups to rectifyCustomConnection. That method edits the groups in place: it adds
 * fields the connection now has, refreshes value, default and required flag on fields already
 * present, and renames credential alias fields to their connection keys. The merged groups and the
 * connection's type are then stored back on the model.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.CustomConnectionGroup;
import com.zallador.cloudstreams.client.common.CustomField;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class CustomConnectionUpdater {

	private final UpdateDelta delta;
	private final ServiceNodeModel serviceNodeModel;

	CustomConnectionUpdater(UpdateDelta delta) {
		if (delta == null) {
			throw new NullPointerException("delta can not be null");
		}

		this.delta = delta;
		// Read once at construction; a null model makes update do nothing.
		this.serviceNodeModel = this.delta.getServiceNodeModel();
	}

	/**
	 * Metadata failures are turned into DetailedException: 0502.0224 for a service that cannot be
	 * built, and the original message for a failed property lookup. The model's groups and
	 * connection type are replaced only when it already had at least one custom group.
	 */
	public void update() throws DetailedException {
		Locale locale = InvokeState.getCurrentLocale();
		if (serviceNodeModel != null) {
			CloudStreamsConnectionMetadataService connectionMetadataService = null;
			CloudstreamConnectionDataNode connectionNode = CloudstreamConnectionDataNodeManager
					.getConnectionDataNode(serviceNodeModel.getDefaultConnectionName());
			try {
				connectionMetadataService = new CloudStreamsConnectionMetadataService(connectionNode);
			} catch (ConnectionMetadataException e) {
				String msg = ICloudStreamsLogger.CONNECTION_LOG_RES
						.newMessage("0502.0224", new Object[] { connectionNode.getNSName().getFullName() })
						.getMessage(locale);
				throw new DetailedException(msg);
			}

			IData[] overridableConnGroupProps = null;
			try {
				overridableConnGroupProps = connectionMetadataService.getConnectionGroupProperties(false, true);
			} catch (ConnectionMetadataException e) {
				throw new DetailedException(e.getMessage());
			}

			CustomConnectionGroup[] connectionGroups = serviceNodeModel.getConnectionGroups();
			CustomConnectionGroup[] rectifyCustomConnection = null;
			if (null != connectionGroups && connectionGroups.length > 0) {
				rectifyCustomConnection = rectifyCustomConnection(overridableConnGroupProps, connectionGroups);
			}

			if (rectifyCustomConnection != null) {
				serviceNodeModel.setConnectionGroups(rectifyCustomConnection);
				serviceNodeModel.setConnectionType(connectionNode.getConnectionType());
			}
		}
	}

	/**
	 * Returns the same connectionGroups array, with the matched groups' field arrays replaced. A
	 * blank display name on either side counts as a match, so a blank-named property group merges
	 * into every custom group, and a blank-named custom group receives every property group.
	 */
	private CustomConnectionGroup[] rectifyCustomConnection(IData[] overridableConnGroupProp,
			CustomConnectionGroup[] connectionGroups) {
		if (overridableConnGroupProp != null && overridableConnGroupProp.length > 0) {
			for (IData overridableConnGroupProperty : overridableConnGroupProp) {
				boolean isGroupFound = false;
				String groupDisplayName = ValuesEmulator.getString(overridableConnGroupProperty, "groupDisplayName");
				for (CustomConnectionGroup customConnectionGroup : connectionGroups) {
					String customGroupDisplayName = customConnectionGroup.getGroupDisplayName();
					if (StringUtil.isNullEmptyOrBlankString(groupDisplayName)
							|| StringUtil.isNullEmptyOrBlankString(customGroupDisplayName)
							|| groupDisplayName.equals(customGroupDisplayName)) {
						isGroupFound = true;

						if (isGroupFound) {
							CustomField[] fields = customConnectionGroup.getFields();
							List<CustomField> customFlds = new ArrayList<>(Arrays.asList(fields));

							IData[] groupfields = (IData[]) ValuesEmulator.get(overridableConnGroupProperty, "fields");
							// Lookups use the group's original fields array, so a field appended
							// in this pass is not found again by a later propertyKey.
							for (IData fieldIData : groupfields) {
								String propertyKey = ValuesEmulator.getString(fieldIData, "propertyKey");
								CustomField customField = findCustomField(propertyKey, fields);

								if (customField == null) {
									
									// Alias keys may already exist under their cr. form. The first
									// three characters, "cn.", are stripped and "cr." is put in
									// front, so cn.keystoreAlias looks for cr.keystoreAlias. A
									// field found that way is renamed in place to the cn. key;
									// otherwise a new field is built from the property.
									if(propertyKey.equals("cn.keystoreAlias") ||  propertyKey.equals("cn.clientKeyAlias")) {
										customField = findCustomField("cr." + propertyKey.substring(3, propertyKey.length()), fields);
										if(customField != null) {
											customField.setName(propertyKey);
										} else {
											customField = new CustomField();
											customField.setIData(fieldIData);
										}
									} else {
										customField = new CustomField();
										customField.setIData(fieldIData);
									}				
									// Keeps a field equal to one already in the list from being
									// added twice.
									if (!customFlds.contains(customField)) {
										customFlds.add(customField);
									}
								} else {
									customField = updateCustomFieldData(fieldIData, customField);
								}
							}
							customConnectionGroup.setFields(customFlds.toArray(new CustomField[0]));
						}
					}
				}
			}
		}
		return connectionGroups;
	}

	/**
	 * Edits customField in place and returns it. Any non-blank new property value replaces the old
	 * one. A non-blank new default replaces an old default that is blank or different. isRequired
	 * is compared as text with "true" or "false", so a new "TRUE" differs and becomes true through
	 * Boolean.valueOf. A field that ends up required is marked dynamic, and this method never
	 * clears the dynamic flag.
	 */
	private CustomField updateCustomFieldData(IData fieldIData, CustomField customField) {
		String newPropertyValue = ValuesEmulator.getString(fieldIData, "propertyValue");
		String newDefaultValue = ValuesEmulator.getString(fieldIData, "defaultValue");
		String newIsRequired = ValuesEmulator.getString(fieldIData, "isRequired");

		String oldPropertyValue = customField.getValue();
		String oldDefaultvalue = customField.getDefaultValue();
		String oldIsRequired = String.valueOf(customField.isRequired());

		if (!StringUtil.isNullEmptyOrBlankString(newPropertyValue) && StringUtil.isNullEmptyOrBlankString(oldPropertyValue)) {
			customField.setValue(newPropertyValue);
		} else if (!StringUtil.isNullEmptyOrBlankString(newPropertyValue) && !StringUtil.isNullEmptyOrBlankString(oldPropertyValue)) {
			customField.setValue(newPropertyValue);
		}

		if (!StringUtil.isNullEmptyOrBlankString(newDefaultValue) && !StringUtil.isNullEmptyOrBlankString(oldDefaultvalue)
				&& !newDefaultValue.equals(oldDefaultvalue)) {
			customField.setDefaultValue(newDefaultValue);
		} else if (!StringUtil.isNullEmptyOrBlankString(newDefaultValue) && StringUtil.isNullEmptyOrBlankString(oldDefaultvalue)) {
			customField.setDefaultValue(newDefaultValue);

		}
		if (!StringUtil.isNullEmptyOrBlankString(newIsRequired) && !StringUtil.isNullEmptyOrBlankString(oldIsRequired)
				&& !newIsRequired.equals(oldIsRequired)) {
			customField.setRequired(Boolean.valueOf(newIsRequired));
		}
		
		if(customField.isRequired()) {
			customField.setDynamic(true);
		}
		return customField;
	}

	/**
	 * Returns the first non-null field whose name equals propertyKey, or null for a null key or an
	 * empty or null array.
	 */
	private CustomField findCustomField(String propertyKey, CustomField[] customFields) {
		if (propertyKey != null && customFields != null && customFields.length > 0) {
			for (CustomField customField : customFields) {
				if (null != customField && propertyKey.equals(customField.getName())) {
					return customField;

				}
			}
		}
		return null;
	}

}
