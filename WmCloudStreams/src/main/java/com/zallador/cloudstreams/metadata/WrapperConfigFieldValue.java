/*
 * Flattens a configured field value and an optional matching model field into one set of
 * properties, exposed through the GroupField getters and serialized by toIData. The constructor
 * applies the configured field first and the model field second. The model can therefore replace
 * the display name, default, value and lookup service, while it can only switch the required and
 * hidden flags on. Allowed values are resolved when toIData runs, either by invoking a lookup
 * service or by splitting the model's delimited list, and resolution failures are logged rather
 * than thrown.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConfigurableFieldValue;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.connection.ConnectionConstants;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.FieldType;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.ArrayUtil;
import com.wm.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps ConfigurableFieldValue.
 */
public class WrapperConfigFieldValue implements GroupField, ConnectionConstants {

	private ConfigurableFieldValue configFieldValue;
	
	/**
	 * May be null; the model field is applied only when its name equals the configured field's
	 * key.
	 */
	private FieldType modelField;
	
	private String displayName;
	
    private String defaultValue;
    
    /**
     * Starts equal to defaultValue; setValue changes only this value, so defaultValue keeps the
     * originally applied default.
     */
    private String propertyValue;
    
	private String schemaType;
	
	private String propertyKey;
	
	private boolean isEncrypted;
	
	private boolean isHidden;
	
	private boolean isRequired;

	private boolean isArray;
	
	private boolean isMultiSelect;
	
	private FieldModelType modelType;
	
	private String[] allowedValues;
	
	/**
	 * Service reference from the configured field type; when it is not empty it takes precedence
	 * over the model's dynamic service.
	 */
	private String dynamicValues;
	
	/**
	 * Filled by resolveDynamicAllowedValues from the service's "values" documents; when non-empty
	 * it is emitted instead of allowedValues.
	 */
	private AllowedValues[] dynamicAllowedValues;
	
	private boolean isContextProperty;
	
	private boolean isOverride;
	
	private String lookupService;
	
	private boolean isRuntime;
	
	private boolean isDev;
	
	private boolean isFormattable;
	
	/*
	 * A null field means there is no model field for the configured field value.
	 */
	public WrapperConfigFieldValue(ConfigurableFieldValue configFieldValue, FieldType field) {
		this.configFieldValue = configFieldValue;
		this.modelField = field;
		// Order matters: applyFieldType reads isEncrypted and the key set by
		// applyConfigFieldValue, and its values overwrite the configured ones.
		applyConfigFieldValue();
		applyFieldType();
	}
	
	/*
	 * Applies display name, default value and flags from the model field
	 * when it matches the configured field's key.
	 */
	private void applyFieldType() {
		if (modelField == null || modelField.getName() == null) {
			return;
		} else if (modelField.getName().equals(configFieldValue.getKey())) {			
			if (!StringUtil.isEmpty(modelField.getDisplayName())) {
				displayName = modelField.getDisplayName();
			}
			
			if (modelField.getDefaultValue() != null) {
				// The configured encryption flag decides whether the model default is
				// Base64-decoded as UTF-8 before use as both default and value.
				if (isEncrypted) {
					//Base 64 decode if encrypted
					defaultValue = Base64.decodeUTF8(modelField.getDefaultValue());
					propertyValue = Base64.decodeUTF8(modelField.getDefaultValue());
				} else {
					defaultValue = modelField.getDefaultValue();
					propertyValue = modelField.getDefaultValue();
				}
			}
			
			// OR-ed, so a model field can make the field required or hidden but cannot clear a
			// flag set by configuration.
			isRequired |= modelField.isIsRequired();
			
			isHidden |= modelField.isIsHidden();
			
			// Assigned unconditionally, so a matching model field replaces the configured lookup
			// service, even with null.
			lookupService = modelField.getLookupService();
			
		}
	}
	
	/*
	 * Sets fields from the ConfigurableFieldValue object
	 */
	private void applyConfigFieldValue() {
		
		// if fieldValue does not exist we skip applying configured field
		if (configFieldValue != null) {
			com.zallador.cloudstreams.conn.api.FieldType fieldType = configFieldValue.getField();
			
			displayName = configFieldValue.getDisplayName();
			// Falls back to the property name when no display name is configured.
			if(StringUtil.isEmpty(displayName)) {
				displayName = configFieldValue.getPropertyName();
			}
			
	        defaultValue = configFieldValue.getValueString();
	        propertyValue = configFieldValue.getValueString();
			schemaType = fieldType.schemaType();
			propertyKey = fieldType.key();
			isEncrypted = fieldType.isEncrypted();
			isHidden = fieldType.isHidden();
			isRequired = fieldType.isRequired();
			isArray = fieldType.isArray();
			modelType = fieldType.modelType();
			allowedValues = fieldType.allowedValues();
			dynamicValues = fieldType.dynamicValues();
			isMultiSelect = fieldType.isMultiSelect();
			isContextProperty = fieldType.isContextProperty();
			
			// if model field is found check overrides value from model 
			if (modelField != null && modelField.isOverride() != null) {
				// True when either the configured field or the model marks it as an override; the
				// model's Boolean is used only when it is non-null.
				isOverride = fieldType.isOverride() | modelField.isOverride();
			} else {
				isOverride = fieldType.isOverride();
			}
			
			lookupService = fieldType.lookupService();
			
			isDev = fieldType.isDevProperty();
			
			isFormattable= fieldType.isFormattable();
		}	
	}

	@Override
	public IData toIData() {
		IData fieldIData = IDataFactory.create();
		IDataCursor fieldCursor = fieldIData.getCursor();
		
		IDataUtil.put(fieldCursor, "displayName", displayName);
		IDataUtil.put(fieldCursor, "defaultValue", defaultValue);
		IDataUtil.put(fieldCursor, "propertyValue", propertyValue);
		IDataUtil.put(fieldCursor, "schemaType", schemaType);
		IDataUtil.put(fieldCursor, "propertyKey", propertyKey);
		IDataUtil.put(fieldCursor, "isEncrypted", isEncrypted);
		IDataUtil.put(fieldCursor, "isHidden", isHidden);
		IDataUtil.put(fieldCursor, "isRequired", isRequired);
		IDataUtil.put(fieldCursor, "isArray", isArray);
		IDataUtil.put(fieldCursor, "modelType", modelType.name());
		IDataUtil.put(fieldCursor, "isContextProperty", isContextProperty);
		IDataUtil.put(fieldCursor, "isOverride", isOverride);
		IDataUtil.put(fieldCursor, "isRuntime", isRuntime);
		IDataUtil.put(fieldCursor, "isMultiSelect", isMultiSelect);
		IDataUtil.put(fieldCursor, "isFormattable", isFormattable);
		
		// Resolution runs on every toIData call, so any lookup service is invoked each time the
		// field is serialized.
		resolveDynamicAllowedValues();
		
		// Dynamic values, as name/displayName/description documents, take precedence; the plain
		// allowedValues array is written only when none were resolved.
		if (!ArrayUtil.isEmpty(dynamicAllowedValues)) {
			List<IData> dataList = new ArrayList<IData>();
			for (AllowedValues value : dynamicAllowedValues) {
				IData data = IDataFactory.create();
				ValuesEmulator.put(data, "name", value.getName());
				ValuesEmulator.put(data, "displayName", value.getDisplayName());
				ValuesEmulator.put(data, "description", value.getDescription());
				dataList.add(data);
			}
			IDataUtil.put(fieldCursor, "dynamicValues", dataList.toArray(new IData[dataList.size()]));
		} else if (!ArrayUtil.isEmpty(allowedValues)) {
			IDataUtil.put(fieldCursor, "allowedValues", allowedValues);
		}

		if (!StringUtil.isEmpty(lookupService)) {
			IDataUtil.put(fieldCursor, "lookupService", lookupService);
		}
		
		IDataUtil.put(fieldCursor, "isDevProperty", isDev);
		
		fieldCursor.destroy();
		return fieldIData;
	}
	
	private void resolveDynamicAllowedValues() {
		// Nothing is resolved only when there is neither a model field nor a non-blank configured
		// dynamic values reference.
		if (modelField == null && StringUtil.isNullEmptyOrBlankString(dynamicValues)) {
			return;
		}
		
		try {
			
			if (!StringUtil.isEmpty(this.configFieldValue.getField().dynamicValues())) {
				String serviceReference = this.configFieldValue.getField().dynamicValues();

				// The configured reference must conform to the
				// cloudstreams.azure.sas.specs:allowedValuesSpecEx specification; otherwise
				// message 0503.0130 is raised and then logged by the catch below.
				NSName serviceName = ISServiceProxy.validateService(serviceReference, NSName.create("cloudstreams.azure.sas.specs:allowedValuesSpecEx"), false);
				if (serviceName == null) {
					String errorMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0130", new Object[] { serviceReference, "cloudstreams.azure.sas.specs:allowedValuesSpecEx" }).getMessage(InvokeState.getCurrentLocale());
					throw new Exception(errorMessage);
				}

				// Invoked with an empty input; the response's "values" must be an IData array
				// whose entries carry name, displayName and description.
				IData response = Service.doInvoke(serviceName, IDataFactory.create());

				if (response != null) {
					IData[] allowedValuesIData = (IData[]) ValuesEmulator.get(response, "values");
					List<AllowedValues> allowedValuesList = new ArrayList<AllowedValues>();
					for (IData data : allowedValuesIData) {
						String name = ValuesEmulator.getString(data, "name");
						String displayName = ValuesEmulator.getString(data, "displayName");
						String description = ValuesEmulator.getString(data, "description");
						allowedValuesList.add(new AllowedValues(name, displayName, description));
					}
					dynamicAllowedValues = allowedValuesList.toArray(new AllowedValues[allowedValuesList.size()]);
				}

			} else if (modelField.containsDynamicAllowedValues()) {
				
				String serviceReference = modelField.getDynamicAllowedValuesService();
				// The model's lookup service is validated against a different specification and
				// returns "values" as a plain string array that replaces allowedValues.
				NSName serviceName = ISServiceProxy.validateService(serviceReference, NSName.create("wm.cloudstreams.service.common.lookup.specs:allowedValuesSpec"), false);
				if (serviceName == null) {
					String errorMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0130", new Object[] { serviceReference, "wm.cloudstreams.service.common.lookup.specs:allowedValuesSpec" }).getMessage(InvokeState.getCurrentLocale());
					throw new Exception(errorMessage);
				}

				IData response = Service.doInvoke(serviceName, IDataFactory.create());

				if (response != null) {
					allowedValues = ValuesEmulator.getStringArray(response, "values");
				}
			} else if (modelField != null && modelField.getAllowedValues() != null ) {
				// Without any lookup service, the model's delimited allowedValues string is split
				// with StringUtil.splitDelimitedString and replaces the configured list.
				allowedValues = StringUtil.splitDelimitedString(modelField.getAllowedValues());
			}
			
		} catch (Exception e) {
			// Failures are logged as warning 0503.0129 and swallowed, so toIData still completes
			// with whatever allowed values were already set.
			ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.logger().warn("0503.0129", e.getLocalizedMessage());
		}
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
		// Read from the configured field value on each call rather than stored at construction.
		return this.configFieldValue.getGroupAlias();
	}

	@Override
	public String fieldType() {
		// Every instance reports the constant type "system".
		return "system";
	}
	
	@Override
	public void setValue(String value) {
		this.propertyValue = value;
	}
	
	@Override
	public boolean isEncrypted() {
		return isEncrypted;
	}
	
	@Override
	public boolean isHidden() {
		return isHidden;
	}
	
	@Override
	public boolean isOverride() {
		return isOverride;
	}
	
	@Override
	public String getModelType() {
		// Returns the enum's name; the value comes from the configured field type.
		return modelType.name();
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public boolean isRequired() {
        return isRequired;
    }
    
    public String getDefaultValue() {
        return defaultValue;
    }

	public String getLookupService(){
		return lookupService;
	}
	
	@Override
	public boolean isRuntime() {
		return isRuntime;
	}
	
	@Override
	public boolean isMultiSelect() {
		return isMultiSelect;
	}
	
	@Override
	public boolean isDev() {
		return isDev;
	}
	@Override
	public boolean isFormattable() {
		return isFormattable;
	}
	
}
