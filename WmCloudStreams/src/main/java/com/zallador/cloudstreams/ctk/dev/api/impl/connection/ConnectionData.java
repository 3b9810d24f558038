/*
 * Carries a connection definition between the service-facing IData form and the metadata model's
 * ConnectionType. setIData parses an IData's type and groups of fields into GroupType and
 * FieldType objects. load takes them straight from a stored ConnectionType, and getIData writes
 * them back out on top of the base class's IData. validate checks the names and display names of
 * the connection, its groups and their fields, and gathers the messages in a ValidationInfo.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection;

import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.ctk.dev.api.AbstractResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationInfo;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.ConnectionType;
import com.zallador.cloudstreams.metadata.handler.model.FieldType;
import com.zallador.cloudstreams.metadata.handler.model.GroupType;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides implementation of ConnectionInfo Metadata 
 * 
 */
public class ConnectionData extends AbstractResourceData {

	/**
	 * Null after the no-argument constructor until setGroups or setIData runs; load sets it to the
	 * list that connectionType.getGroups() returns.
	 */
	List<GroupType> groups;
	String connectionType;

	public ConnectionData() { }

	/**
	 * A null IData is rejected with a missing-required-input error naming connectionInfo, after
	 * the base constructor has already received it; otherwise setIData parses the type and groups.
	 */
	public ConnectionData(IData connectionInfoIData) throws ResourceException {
		super(connectionInfoIData);
		if(connectionInfoIData == null) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "connectionInfo");
		}		
		setIData(connectionInfoIData);
	}
	public ConnectionData(ConnectionType connectionType) {
		super(connectionType);
		load(connectionType);
	}

	public List<GroupType> getGroups() {
		return groups;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setGroups(List<GroupType> groups) {
		this.groups = groups;
	}
	
	/**
	 * groups and each group's fields list are read without null checks, so groups must be set
	 * first. Each group becomes an IData holding its own fields array. For example, two groups
	 * with three and zero fields give a groups array of length 2 whose fields arrays have lengths
	 * 3 and 0. modelType is written only when present, as its enum string, and allowedValues only
	 * when non-empty; the boolean flags are always written.
	 */
	@Override
	public IData getIData() {

		IData connectionInfoIData = super.getIData();
		ValuesEmulator.put(connectionInfoIData, "type", connectionType);
		IData[] groupsIData = new IData[groups.size()];
		int groupsIndex = 0;

		for(GroupType groupType : groups) {

			IData groupIData = IDataFactory.create();
			ValuesEmulator.put(groupIData, "type", groupType.getType());
			ValuesEmulator.put(groupIData, "name", groupType.getName());
			ValuesEmulator.put(groupIData, "displayName", groupType.getDisplayName());
			ValuesEmulator.put(groupIData, "description", groupType.getDescription());
			List<FieldType> fields = groupType.getFields();
			IData[] fieldsIData = new IData[fields.size()];
			int fieldsIndex = 0;

			for(FieldType fieldType : fields) {

				IData fieldIData = IDataFactory.create();
				ValuesEmulator.put(fieldIData, "name", fieldType.getName());
				ValuesEmulator.put(fieldIData, "type", fieldType.getType());
				ValuesEmulator.put(fieldIData, "displayName", fieldType.getDisplayName());
				ValuesEmulator.put(fieldIData, "description", fieldType.getDescription());
				ValuesEmulator.put(fieldIData, "defaultValue", fieldType.getDefaultValue());
				ValuesEmulator.put(fieldIData, "isRequired", fieldType.isIsRequired());
				ValuesEmulator.put(fieldIData, "isHidden", fieldType.isIsHidden());
				ValuesEmulator.put(fieldIData, "isEncrypted", fieldType.isIsEncrypted());
				ValuesEmulator.put(fieldIData, "isArray", fieldType.isIsArray());
				if(fieldType.getModelType() != null) {
					ValuesEmulator.put(fieldIData, "modelType", fieldType.getModelType().toString());
				}

				if(fieldType.getAllowedValues() != null && !fieldType.getAllowedValues().isEmpty()) {
					ValuesEmulator.put(fieldIData, "allowedValues", fieldType.getAllowedValues());
				}
				fieldsIData[fieldsIndex++] = fieldIData;
			}

			ValuesEmulator.put(groupIData, "fields", fieldsIData);
			groupsIData[groupsIndex++] = groupIData;
		}

		ValuesEmulator.put(connectionInfoIData, "groups", groupsIData);
		return connectionInfoIData;
	}

	/**
	 * Resets groups to a new empty list before reading, so an IData without groups ends with no
	 * groups rather than keeping earlier ones. A group counts as custom when its type equals the
	 * CUSTOM_GROUP alias, ignoring case.
	 */
	public void setIData(IData resourceIData) throws ResourceException {

		groups = new ArrayList<>();	
		this.connectionType = ValuesEmulator.getString(resourceIData, "type");
		IData[] groupsIData = (IData[]) ValuesEmulator.get(resourceIData, "groups");

		if(groupsIData == null) {
			return;
		}

		for(IData groupIData : groupsIData) {

			GroupType groupType = new GroupType();
			String type = ValuesEmulator.getString(groupIData, "type");
			boolean isCustomGroup = false;

			if(ConfigGroup.CUSTOM_GROUP.getAlias().equalsIgnoreCase(type)) {
				isCustomGroup = true;
			}

			String groupName = ValuesEmulator.getString(groupIData, "name");
			groupType.setType(type);
			groupType.setName(groupName);
			String groupDisplayName = ValuesEmulator.getString(groupIData, "displayName");
			if(groupDisplayName != null && !groupDisplayName.isEmpty()) {
				groupType.setDisplayName(groupDisplayName);
			}
			String groupDescription = ValuesEmulator.getString(groupIData, "description");
			if(groupDescription != null && !groupDescription.isEmpty()) {
				groupType.setDescription(groupDescription);
			}
			IData[] fields = (IData[]) ValuesEmulator.get(groupIData, "fields");
			// A group whose fields array is null or empty gets no fields added.
			if(fields != null && fields.length > 0) {
				List<FieldType> fieldTypes = new ArrayList<>();
				for(IData field : fields) {
					FieldType fieldType = new FieldType();
					String fieldName = ValuesEmulator.getString(field, "name");
					// isCustom is read per field, so a single field in a standard group can still
					// carry its own type, model type and allowed values.
					boolean isCustomField = ValuesEmulator.getBoolean(field, "isCustom");
					// type, model type and allowed values are only taken over for custom groups or fields
					if(isCustomGroup || isCustomField) {
						String fieldDataType = ValuesEmulator.getString(field, "type");
						fieldType.setType(fieldDataType);
						String fieldModelType = ValuesEmulator.getString(field, "modelType");
						// FieldModelType.valueOf needs the exact constant name; any other string
						// throws IllegalArgumentException.
						if(fieldModelType != null) {
							fieldType.setModelType(FieldModelType.valueOf(fieldModelType));
						}
						String allowedVal = ValuesEmulator.getString(field, "allowedValues");
						if(allowedVal != null && !allowedVal.isEmpty()) {
							fieldType.setAllowedValues(allowedVal);
						}
					}

					fieldType.setName(fieldName);
					String displayName = ValuesEmulator.getString(field, "displayName");
					if(displayName != null && !displayName.isEmpty()) {
						fieldType.setDisplayName(displayName);
					}
					String description = ValuesEmulator.getString(field, "description");
					if(description != null && !description.isEmpty()) {
						fieldType.setDescription(description);
					}
					String defaultValue = ValuesEmulator.getString(field, "defaultValue");
					if(defaultValue != null && !defaultValue.isEmpty()) {
						fieldType.setDefaultValue(defaultValue);
					}
					// Each flag is set only when a non-empty string is present.
					// Boolean.parseBoolean returns true only for "true" in any case, so "yes" or
					// "1" becomes false.
					String isRequired = ValuesEmulator.getString(field, "isRequired");
					if(isRequired != null && !isRequired.isEmpty()) {
						fieldType.setIsRequired(Boolean.parseBoolean(isRequired));
					}
					String isHidden = ValuesEmulator.getString(field, "isHidden");
					if(isHidden != null && !isHidden.isEmpty()) {
						fieldType.setIsHidden(Boolean.parseBoolean(isHidden));
					}
					String isEncrypted = ValuesEmulator.getString(field, "isEncrypted");
					if(isEncrypted != null && !isEncrypted.isEmpty()) {
						fieldType.setIsEncrypted(Boolean.parseBoolean(isEncrypted));
					}

					String isArray = ValuesEmulator.getString(field, "isArray");
					if(isArray != null && !isArray.isEmpty()) {
						fieldType.setIsArray(Boolean.parseBoolean(isArray));
					}

					fieldTypes.add(fieldType);
				}

				groupType.getFields().addAll(fieldTypes);
			}

			groups.add(groupType);
		}

	}

	/**
	 * Takes groups and type from the stored model without converting or validating them.
	 */
	public void load(ConnectionType connectionType) {
		this.groups = connectionType.getGroups();
		this.connectionType = connectionType.getType();
	}
	
	public ResourceType getResourceType() {
		return ResourceType.CONNECTION;
	}
	/**
	 * Each ValidationUtil result is passed to addError as it is. A null or empty group list adds
	 * message 0550.0036 for connectionInfo/groups. Every group's name and type are checked, but
	 * its display name and its fields only when the group has a display name, so the fields of a
	 * group without one go unchecked.
	 */
	@Override
	public ValidationInfo validate() {

		ValidationInfo validationInfo = ValidationInfo.getInstance(getResourceType());
		String result = ValidationUtil.validateName(this.getName(),"connectionInfo/name");
		validationInfo.addError(result);
		result = ValidationUtil.validateDisplayName(this.getDisplayName(), "connectionInfo/displayName");
		validationInfo.addError(result);

		if(groups == null || groups.isEmpty()) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", new Object[] {"connectionInfo/groups"});
			validationInfo.addError(msg.getMessage());
		}

		if(groups != null) {
			for(GroupType group : groups) {

				result	=	ValidationUtil.validateName(group.getName(), "connectionInfo/groups/name");
				validationInfo.addError(result);
				result	=	ValidationUtil.validateGroupType(group.getType(), "connectionInfo/groups/type");
				validationInfo.addError(result);

				if(group.getDisplayName() != null) {
					result	=	ValidationUtil.validateDisplayName(group.getDisplayName(), "connectionInfo/groups/displayName");
					validationInfo.addError(result);
					for(FieldType field : group.getFields()) {	
						result	=	ValidationUtil.validateName(field.getName(), "connectionInfo/groups/fields/name");
						validationInfo.addError(result);
						result	=	ValidationUtil.validateDisplayName(field.getDisplayName(), "connectionInfo/groups/fields/displayName");
						validationInfo.addError(result);
						result	=	ValidationUtil.ValidateDiscription(field.getDescription(), "connectionInfo/groups/fields/description");
						validationInfo.addError(result);
					}
				}
			}
		}

		return validationInfo;
	}

}
