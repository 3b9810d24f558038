/*
 * Wraps a provider field definition as a custom connection property in a named group. It holds a
 * current value that starts as the field's default and can be replaced with setValue. The
 * constructor marks the wrapped field as overridden. toIData flattens the field's metadata and the
 * current value into an IData record. Allowed values come either from the field's stored text or
 * from a lookup service that is invoked on demand.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.connection.ConnectionConstants;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.FieldType;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.webmethods.sc.StringUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Base64;

public class WrapperCustomField implements GroupField, ConnectionConstants {

	private FieldType field;
	private String groupAlias;
	private String propertyValue = null;
	public WrapperCustomField(FieldType field, String groupAlias){
		this.field = field;
		this.groupAlias = groupAlias;
		// Encrypted defaults are stored Base64-encoded, so the starting value is the decoded text;
		// this call and the next line both dereference field, so the constructor needs a non-null
		// field.
		this.propertyValue = getDefaultValue();
		this.field.setOverride(true);
	}
	@Override
	public String getKey() {
		return this.field.getName();
	}
	@Override
	public String getValue() {
		return this.propertyValue;
	}	
	@Override
	public String getSchemaType() {
		// A null or empty field type is reported as "string".
		return StringUtil.isEmpty(this.field.getType())?"string":this.field.getType();
	}
	@Override
	public String getGroupName() {
		return this.groupAlias;
	}
	@Override
	public IData toIData() {
		// Returns null when the field or the group alias is missing; otherwise it builds a new
		// record on each call.
		if(this.field != null && this.groupAlias != null){
			IData customField = IDataFactory.create();
			IDataCursor cursor = customField.getCursor();
			// An empty display name falls back to the field name.
			IDataUtil.put(cursor, "displayName", StringUtils.isEmpty(field.getDisplayName())? field.getName() : field.getDisplayName() );
			// defaultValue is recomputed from the field, so it keeps the declared default even
			// after setValue has changed propertyValue.
			IDataUtil.put(cursor, "defaultValue", getDefaultValue());
			IDataUtil.put(cursor, "propertyValue", this.propertyValue);
			IDataUtil.put(cursor, "schemaType", getSchemaType());
			IDataUtil.put(cursor, "propertyKey", this.field.getName());
			IDataUtil.put(cursor, "isEncrypted", isEncrypted());
			IDataUtil.put(cursor, "isHidden", isHidden());
			IDataUtil.put(cursor, "isRequired", this.field.isIsRequired());
			IDataUtil.put(cursor, "isArray", this.field.isIsArray());
			IDataUtil.put(cursor, "modelType", getModelType());			
			IDataUtil.put(cursor, "isOverride", this.field.isOverride()); //$NON-NLS-1$
			IDataUtil.put(cursor, "isRuntime", this.field.isIsRuntime()); //$NON-NLS-1$

			// For a dynamic lookup, each toIData call invokes the service again; the allowedValues
			// key is written only for a non-empty result.
			String[] values = getAllowedValues();
			if(values != null && values.length > 0){							
				IDataUtil.put(cursor, "allowedValues",values);
			}
			
			// The lookup service name is written only when it is not null, empty or blank.
			if(!StringUtil.isNullEmptyOrBlankString(field.getLookupService())) {
				IDataUtil.put(cursor, "lookupService", field.getLookupService());
			}
			cursor.destroy();
			return customField;
		}
		return null;
	}

	/**
	 * Returns null when the field has no allowed-values text, and an empty array when resolving
	 * the values fails.
	 */
	private String[] getAllowedValues() {		
		String csv = this.field.getAllowedValues();
		if(StringUtil.isEmpty(csv)){
			return null;
		}
		String[] values = new String[0];
		try {
			// In the dynamic case, the stored text only signals that a lookup exists; the values
			// come from the named service, which is checked against the allowedValuesSpec
			// signature.
			if (field.containsDynamicAllowedValues()) {
				// If the property is provisioned as a dynamic lookup for allowed values,
				// we should be able to find the Service with name as specified in 
				// declared allowedValuesService.				
				NSName serviceName = ISServiceProxy.validateService(field.getDynamicAllowedValuesService(),
						NSName.create("wm.cloudstreams.service.common.lookup.specs:allowedValuesSpec"),
						false);
				// A null result means the named service could not be validated against the spec;
				// the exception thrown here is caught below, so callers see an empty array rather
				// than an error.
				if(serviceName == null) {
					String exceptionmsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0130",
							new Object[] { field.getDynamicAllowedValuesService(), "wm.cloudstreams.service.common.lookup.specs:allowedValuesSpec" })
									.getMessage(InvokeState.getCurrentLocale());
					throw new Exception(exceptionmsg);
				}
				// The service is called with an empty input, and its string array is read from the
				// "values" key; a null output leaves the empty array in place.
				IData out = Service.doInvoke(serviceName, IDataFactory.create());
				if (null != out) {
					values = ValuesEmulator.getStringArray(out, "values");
				}
			} else {
				values = StringUtil.splitDelimitedString(csv);
			}			
		} catch (Exception e) {
			// Any failure is only logged as a warning, and the method then returns whatever values
			// held at that point.
			ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.logger().warn("0503.0129", e.getLocalizedMessage()); //$NON-NLS-1$
		}
		return values;
	}
	@Override
	public String fieldType() {
		return "custom";
	}
	@Override
	public void setValue(String value) {
		this.propertyValue = value;
	}
	@Override
	public boolean isEncrypted(){
		return this.field.isIsEncrypted();
	}
	@Override
	public boolean isHidden() {
		return this.field == null ? false : this.field.isIsHidden();
	}
	private String getDefaultValue() {
		// Decoding happens only when a default exists and the field is flagged as encrypted.
		if (this.field.getDefaultValue() != null && isEncrypted())
			return Base64.decodeUTF8(this.field.getDefaultValue());
		else 
			return this.field.getDefaultValue();
	}
	@Override
	public boolean isOverride() {
		return this.field.isOverride();
	}	
	public boolean isRequired() {
		return this.field.isIsRequired();
	}
	public String getDisplayName() {
		return this.field.getDisplayName();
	}
	
	@Override
	public String getModelType() {
		
		// A field without a model type is reported as Basic.
		return this.field.getModelType() != null ? this.field.getModelType().name() : FieldModelType.Basic.name();
	}
	@Override
	public boolean isRuntime() {
		return this.field == null ? false : this.field.isIsRuntime().booleanValue();
	}
	@Override
	public boolean isMultiSelect() {
	return this.field == null ? false : this.field.isIsMultiSelect().booleanValue();
	}
	@Override
	public boolean isDev() {
		// Custom fields always report false here, and likewise for isFormattable.
		return false;
	}
	
	@Override
	public boolean isFormattable() {		
		return false;
	}
	
}
