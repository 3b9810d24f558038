/*
 * Describes one connection manager property as a GroupField and ConfigurableFieldValue. It is
 * built from the property name and its @FieldType annotation. Most metadata calls delegate to that
 * annotation, while the display name, default value and current value are held here. Both its
 * group name and its field type are CM_FIELD_TYPE, which is what makes
 * ConnectionConfigurationBuilder leave these fields out. toIData exports the whole state under the
 * keys from ConnectionConstants.
 */
package com.zallador.cloudstreams.connection;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConfigurableFieldValue;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.GroupField;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.io.Serializable;

public class ConnectionManagerConfigField implements GroupField,
		ConfigurableFieldValue, ConnectionConstants {

	/* Property name */
	private String propertyName = null;

	/* Active field element */
	private FieldType field = null;

	private String displayName = null;

	/* Default value for this property */
	private Object defaultValue = null;

	/**
	 * Always held as text; both setValue overloads write it.
	 */
	private String value;

	private static final String KEY_DISPLAY_NAME = "displayName";

	/**
	 * Package-private, so instances come from classes in this package such as the properties
	 * handler.
	 */
	ConnectionManagerConfigField(String propertyName, FieldType field) {
		this.field = field;
		this.propertyName = propertyName;

		// The message key is built from the property name, for example
		// "0502.minimumPoolSize.displayName", and resolved in the current invoke state's locale.
		String displayName = ICloudStreamsLogger.CONNECTION_LOG_RES
				.newMessage(
						"0502." + propertyName + "." + KEY_DISPLAY_NAME)
				.getMessage(InvokeState.getCurrentLocale());

		setDisplayName(displayName);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public FieldType getField() {
		return field;
	}

	public void setField(FieldType field) {
		this.field = field;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	/* API method */
	@Override
	public IData toIData() {
		// Stays null if IDataFactory.create itself fails, since the catch below returns whatever
		// was assigned.
		IData fieldIData = null;
		try {
			fieldIData = IDataFactory.create();
			IDataCursor fieldCursor = fieldIData.getCursor();

			String displayName = getDisplayName();
			// An empty or missing display name falls back to the raw property name.
			IDataUtil.put(fieldCursor, DISPLAY_NAME,
					displayName == null || displayName.equals("") ? this.propertyName
					: displayName);
			String actualValue = getValue();
			// The default keeps its object type, such as Integer 10, while the property value is
			// the String held in value.
			IDataUtil.put(fieldCursor, DEFAULT_VALUE, this.defaultValue);

			IDataUtil.put(fieldCursor, PROPERTY_VALUE, actualValue);

			IDataUtil.put(fieldCursor, IS_HIDDEN, this.field.isHidden());
			IDataUtil.put(fieldCursor, SCHEMA_TYPE, this.field.schemaType());
			IDataUtil.put(fieldCursor, PROPERTY_KEY, this.field.key());
			IDataUtil.put(fieldCursor, IS_ENCRYPTED, this.field.isEncrypted());
			IDataUtil.put(fieldCursor, IS_REQUIRED, this.field.isRequired());
			IDataUtil.put(fieldCursor, MODEL_TYPE, this.field.modelType().name());
			
			IDataUtil.put(fieldCursor, IS_OVERRIDE, field.isOverride());

			// The key is added only when StringUtil.isEmpty reports the allowed values as
			// non-empty; for timeoutType these are none, idle and fixed.
			if (!StringUtil.isEmpty(field.allowedValues())) {
				IDataUtil
						.put(fieldCursor, ALLOWED_VALUES, field.allowedValues());
			}

			// Released after all keys are written; an exception before this point skips the
			// release.
			fieldCursor.destroy();

		} catch (Exception e) {
			// Logged as a warning, as the other group fields do, and the data built so far is returned.
			ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.logger().warn("0503.0129", e.getLocalizedMessage());
		}
		return fieldIData;
	}

	@Override
	public String getKey() {

		return field.key();
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getSchemaType() {
		return field.schemaType();
	}

	@Override
	public String getGroupName() {
		return CM_FIELD_TYPE;
	}

	@Override
	public String fieldType() {
		return CM_FIELD_TYPE;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean isEncrypted() {
		return field.isEncrypted();
	}

	@Override
	public boolean isHidden() {
		// The only delegate that checks for a null annotation; the others throw
		// NullPointerException if field is null.
		return field == null ? false : field.isHidden();
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public boolean isOverride() {
		return field.isOverride();
	}

	/* The bean default read from ConnectionManagerPropertiesGroup, kept as text. */
	@Override
	public void setValue(Serializable value) {
		// String.valueOf turns Integer 10 into "10", and a null input stays null.
		this.value = value == null ? null : String.valueOf(value);
	}

	@Override
	public String getValueString() {
		return value;
	}

	@Override
	public String getGroupAlias() {
		// The group alias comes from ConfigGroup.CONNECTION_MANAGER, unlike getGroupName, which
		// returns CM_FIELD_TYPE.
		return ConfigGroup.CONNECTION_MANAGER.getAlias();
	}

	@Override
	public String getModelType() {
		return field.modelType().name();
	}

	@Override
	public boolean isRuntime() {
		return field.isRuntime();
	}

	@Override
	public boolean isMultiSelect() {
		return field.isMultiSelect();
	}

	@Override
	public boolean isDev() {
		return field.isDevProperty();
	}

	@Override
	public boolean isFormattable() {
		return field.isFormattable();
	}
}
