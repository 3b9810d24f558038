/*
 * Describes one configured connection field as a GroupField. Values from the configuration API are
 * copied first, and then the matching connector model field may override the display name and
 * default value and make the field required. toIData gives the flat record that
 * ConnectionMetadataService puts into its group listings.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.connection.ConnectionConstants;
import com.zallador.cloudstreams.metadata.handler.model.FieldType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Base64;

public class WrapperConfigFieldValue implements GroupField, ConnectionConstants {

	private ConfigFieldValue configFieldValue;
	private FieldType modelField;

	//derived fields
	private String displayName;
	private String defaultValue;
	private String propertyValue;
	private String schemaType;
	private String propertyKey;
	private boolean isEncrypted;
	private boolean isHidden;
	private boolean isRequired;
	private boolean isArray;
	private String modelType;
	private String[] allowedValues;
	private boolean isContextProperty;
	private boolean isOverride;

	/**
	 * Takes the values of the configured field and applies the overrides of the
	 * matching model field, if one is given.
	 *
	 * @param configFieldValue
	 * @param field
	 */
	public WrapperConfigFieldValue(ConfigFieldValue configFieldValue, FieldType field) {
			this.configFieldValue = configFieldValue;
			this.modelField = field;
			applyConfigFieldValue();
			applyFieldType();
		}

	/**
	 * Runs only when the model field's name equals the config key. A non-empty display name
	 * replaces the configured one. A non-null default replaces both defaultValue and
	 * propertyValue, and is Base64-decoded as UTF-8 when the field is encrypted.
	 */
	private void applyFieldType() {
		if (modelField == null || modelField.getName() == null) {
			return;
		} else if (modelField.getName().equals(configFieldValue.getKey())) {
			if (!StringUtil.isEmpty(modelField.getDisplayName())) {
				this.displayName = modelField.getDisplayName();
			}
			if (modelField.getDefaultValue() != null) {
				if (isEncrypted) {
					this.defaultValue = Base64.decodeUTF8(modelField.getDefaultValue());
					this.propertyValue = Base64.decodeUTF8(modelField.getDefaultValue());
				} else {
					this.defaultValue = modelField.getDefaultValue();
					this.propertyValue = modelField.getDefaultValue();
				}
			}
			// The model can only add the required flag: a configured true stays true even if the
			// model says false, and a configured false becomes true if the model says true.
			this.isRequired |= modelField.isIsRequired();
		}
	}

	/**
	 * With a null configFieldValue every derived field keeps its Java default.
	 */
	private void applyConfigFieldValue() {
		if (configFieldValue != null) {
			com.zallador.cloudstreams.conn.api.FieldType fieldType = configFieldValue.getField();

			this.displayName = configFieldValue.getDisplayName();
			// Falls back to the property name when the configured display name is empty.
			if (StringUtil.isEmpty(this.displayName)) {
				this.displayName = configFieldValue.getPropertyName();
			}
			this.defaultValue = configFieldValue.getValueString();
			this.propertyValue = configFieldValue.getValueString();
			this.schemaType = fieldType.schemaType();
			this.propertyKey = fieldType.key();
			this.isEncrypted = fieldType.isEncrypted();
			this.isHidden = fieldType.isHidden();
			this.isRequired = fieldType.isRequired();
			this.isArray = fieldType.isArray();
			this.modelType = fieldType.modelType().name();
			this.allowedValues = fieldType.allowedValues();
			this.isContextProperty = fieldType.isContextProperty();
			this.isOverride = fieldType.isOverride();
		}
	}

	@Override
	public IData toIData() {

		IData fieldIData = IDataFactory.create();
		IDataCursor fieldCursor = fieldIData.getCursor();

		IDataUtil.put(fieldCursor, "displayName", this.displayName);
		IDataUtil.put(fieldCursor, "defaultValue", this.defaultValue);
		IDataUtil.put(fieldCursor, "propertyValue", this.propertyValue);
		IDataUtil.put(fieldCursor, "schemaType", this.schemaType);
		IDataUtil.put(fieldCursor, "propertyKey", this.propertyKey);
		IDataUtil.put(fieldCursor, "isEncrypted", this.isEncrypted);
		IDataUtil.put(fieldCursor, "isHidden", this.isHidden);
		IDataUtil.put(fieldCursor, "isRequired", this.isRequired);
		IDataUtil.put(fieldCursor, "isArray", this.isArray);
		IDataUtil.put(fieldCursor, "modelType", this.modelType);
		IDataUtil.put(fieldCursor, "isContextProperty", this.isContextProperty);
		IDataUtil.put(fieldCursor, "isOverride", this.isOverride);
		// allowedValues is added only when StringUtil reports the array as non-empty, so the key
		// is absent for free-form fields.
		if (!StringUtil.isEmpty(this.allowedValues)) {
			IDataUtil.put(fieldCursor, "allowedValues", this.allowedValues);
		}

		fieldCursor.destroy();

		return fieldIData;
	}

	@Override
	public String getKey() {
		return propertyKey;
	}

	@Override
	public String getValue() {
		return propertyValue;
	}

	@Override
	public String getSchemaType() {
		return schemaType;
	}

	@Override
	public String getGroupName() {
		return this.configFieldValue.getGroupAlias();
	}

	@Override
	public String fieldType() {
		// Always "system", which tells these config-backed fields apart from fields of custom
		// groups.
		return "system";
	}

	@Override
	public void setValue(String value) {
		propertyValue = value;
	}

	@Override
	public boolean isEncrypted() {
		return this.isEncrypted;
	}

	@Override
	public boolean isHidden() {
		return this.isHidden;
	}

	@Override
	public boolean isOverride() {
		return this.isOverride;
	}
}
