/*
 * Converts one connection configuration field into a flat IData record holding its key, names,
 * description and the flags read from its FieldType, and separately builds a static metadata
 * record that tells a UI which field attributes to show or edit. toIData works on the wrapped
 * field per instance, while getFieldMetadata needs no instance and reads the FieldType class by
 * reflection. The two share no state.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConfigField;
import com.zallador.cloudstreams.conn.api.ConfigFieldValue;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.api.FieldTypeMetadata;
import com.zallador.cloudstreams.conn.impl.ConnectionFieldConstants;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders a ConfigField as IData using only its own FieldType, with no model overrides.
 */
public class WrapperConfigField {

	/**
	 * Set once by the constructor; toIData dereferences it and its getField() result without
	 * checks, so both must be non-null before toIData is called.
	 */
	private ConfigField configField;

	public WrapperConfigField(ConfigField fieldValue) {
		this.configField = fieldValue;
	}

	public IData toIData() {

		IData fieldIData = IDataFactory.create();
		IDataCursor fieldCursor = fieldIData.getCursor();

		FieldType fieldType = this.configField.getField();

		IDataUtil.put(fieldCursor, "propertyKey", this.configField.getKey());
		IDataUtil.put(fieldCursor, "propertyName", this.configField.getPropertyName());
		IDataUtil.put(fieldCursor, "displayName", this.configField.getDisplayName());
		IDataUtil.put(fieldCursor, "description", this.configField.getDescription());
		IDataUtil.put(fieldCursor, "schemaType", fieldType.schemaType());
		IDataUtil.put(fieldCursor, "isRequired", fieldType.isRequired());
		IDataUtil.put(fieldCursor, "isEncrypted", fieldType.isEncrypted());
		IDataUtil.put(fieldCursor, "isHidden", fieldType.isHidden());
		IDataUtil.put(fieldCursor, "isArray", fieldType.isArray());
		// modelType is stored as its string form, while the boolean flags above are stored as
		// boxed Boolean values.
		IDataUtil.put(fieldCursor, "modelType", fieldType.modelType().toString());
		IDataUtil.put(fieldCursor, "isContextProperty", fieldType.isContextProperty());
		IDataUtil.put(fieldCursor, "isOverride", fieldType.isOverride());
		// allowedValues is added only when non-empty, so consumers must treat its absence as
		// unrestricted.
		if (! StringUtil.isEmpty(fieldType.allowedValues())) {
			IDataUtil.put(fieldCursor, "allowedValues", fieldType.allowedValues());
		}

		// defaultValue appears only for ConfigFieldValue instances whose value is non-null, as its
		// toString() form.
		if (this.configField instanceof ConfigFieldValue) {
			Serializable defaultValue = ((ConfigFieldValue) this.configField).getValue();
			if (defaultValue != null) {
				IDataUtil.put(fieldCursor, "defaultValue", defaultValue.toString());
			}
		}

		// Destroying the cursor releases only the cursor; the returned fieldIData keeps every
		// value written above.
		fieldCursor.destroy();

		return fieldIData;
	}

	public static IData getFieldMetadata() {
		IData metadataIdata = IDataFactory.create();
		// groupMetadata is always an empty IData here.
		ValuesEmulator.put(metadataIdata, "groupMetadata", IDataFactory.create());
		List<IData> fieldMetadataList = new ArrayList<IData>();

		Class<FieldType> clazz = ConnectionFieldConstants.FIELD_TYPE_CLASS;
		FieldTypeMetadata metadataAnnotation = null;
		IDataMap fieldValueMap = null;

		// Only methods declared directly on the FieldType class are scanned, and
		// getDeclaredMethods returns them in no guaranteed order, so the order of these reflected
		// entries can vary.
		Method[] fieldTypeMethods = clazz.getDeclaredMethods();
		for (Method method : fieldTypeMethods) {
			metadataAnnotation = method.getAnnotation(ConnectionFieldConstants.FIELD_TYPE_METADATA_CLASS);
			if (metadataAnnotation != null) {
				fieldValueMap = new IDataMap();
				fieldValueMap.put("name", metadataAnnotation.name());
				fieldValueMap.put("caption", metadataAnnotation.caption());
				// Each entry carries name, caption, show and edit, with the two flags boxed as
				// Boolean so they sit in the IData as objects.
				fieldValueMap.put("show", Boolean.valueOf(metadataAnnotation.show()));
				fieldValueMap.put("edit", Boolean.valueOf(metadataAnnotation.edit()));
				fieldMetadataList.add(fieldValueMap.getIData());
			}
		}

		// set default value metadata fields.
		fieldValueMap = new IDataMap();
		fieldValueMap.put("name", "defaultValue");
		fieldValueMap.put("caption", "Default Value");
		fieldValueMap.put("show", Boolean.valueOf(true));
		fieldValueMap.put("edit", Boolean.valueOf(true));
		fieldMetadataList.add(fieldValueMap.getIData());

		// set description metadata fields.
		fieldValueMap = new IDataMap();
		fieldValueMap.put("name", "description");
		fieldValueMap.put("caption", "Description");
		fieldValueMap.put("show", Boolean.valueOf(true));
		// The description is shown but cannot be edited, unlike defaultValue.
		fieldValueMap.put("edit", Boolean.valueOf(false));
		fieldMetadataList.add(fieldValueMap.getIData());

		// The list always ends with the defaultValue and description entries, so the array has at
		// least two elements even when no annotated method is found.
		ValuesEmulator.put(metadataIdata, "fieldMetadata", fieldMetadataList.toArray(new IData[0]));

		return metadataIdata;
	}
}
