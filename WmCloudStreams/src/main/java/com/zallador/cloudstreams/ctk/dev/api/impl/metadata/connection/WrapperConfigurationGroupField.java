package com.zallador.cloudstreams.ctk.dev.api.impl.metadata.connection;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConfigField;
import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.Serializable;

/**
 * Wrapper class for {@link ConfigField}. Used to wrap current implementation of
 * {@link ConfigField} into metadata IData to be displayed through WM IS
 * service.
 */
public class WrapperConfigurationGroupField {

	/**
	 * The wrapped {@link ConfigField}.
	 */
	private ConfigField configField;

	/**
	 * @param fieldValue the {@link ConfigField} to be wrapped
	 */
	public WrapperConfigurationGroupField(ConfigField fieldValue) {
		configField = fieldValue;
	}

	/**
	 * Parses the specified {@link ConfigField} and outputs it IData
	 * representation
	 *
	 * @return an IData representation of the specified ConfigField
	 */
	public IData toIData() {
		IData fieldIData = IDataFactory.create();

		// getField is dereferenced below without a null check, so every wrapped field must supply
		// a FieldType.
		FieldType fieldType = configField.getField();

		// These three keys are put unconditionally, unlike "defaultValue" and "allowedValues",
		// which may be absent.
		ValuesEmulator.put(fieldIData, "name", configField.getKey());
		ValuesEmulator.put(fieldIData, "displayName", configField.getDisplayName());
		ValuesEmulator.put(fieldIData, "description", configField.getDescription());

		// Only a ConfigFieldValue carries a value; it is written as its toString form and skipped
		// when null.
		if (configField instanceof ConfigFieldValue) {
			Serializable defaultValue = ((ConfigFieldValue) configField).getValue();
			if (defaultValue != null) {
				ValuesEmulator.put(fieldIData, "defaultValue", defaultValue.toString());
			}
		}

		ValuesEmulator.put(fieldIData, "isRequired", fieldType.isRequired());
		ValuesEmulator.put(fieldIData, "isHidden", fieldType.isHidden());
		ValuesEmulator.put(fieldIData, "modelType", fieldType.modelType().toString());
		ValuesEmulator.put(fieldIData, "isEncrypted", fieldType.isEncrypted());
		ValuesEmulator.put(fieldIData, "isFormattable", fieldType.isFormattable());
		ValuesEmulator.put(fieldIData, "schemaType", fieldType.schemaType());
		ValuesEmulator.put(fieldIData, "isArray", fieldType.isArray());

		// "allowedValues" is added only when StringUtil.isEmpty reports a non-empty value.
		if (!StringUtil.isEmpty(fieldType.allowedValues())) {
			ValuesEmulator.put(fieldIData, "allowedValues", fieldType.allowedValues());
		}

		ValuesEmulator.put(fieldIData, "isContextProperty", fieldType.isContextProperty());

		return fieldIData;
	}
}
