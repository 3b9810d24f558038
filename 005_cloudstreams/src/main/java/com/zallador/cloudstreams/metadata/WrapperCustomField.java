/*
 * Adapts a deployer custom-section FieldType into a GroupField under a given group alias, holding
 * a property value that starts as the field's default. The constructor marks the field as
 * overridden and seeds the value, and setValue replaces it. toIData later turns the field's
 * metadata and the current value into an IData record. Allowed values come either from a delimited
 * string on the field or from a checked service that is invoked each time toIData runs.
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

/**
 * Wrapper for Custom field types found in deployer custom section.
 */
public class WrapperCustomField implements GroupField, ConnectionConstants {

	/**
	 * Wrapped definition; the name, type, flags and default value are read from it on each call,
	 * not copied.
	 */
	private FieldType	field;
	/**
	 * Returned as the group name; a null alias makes toIData return null.
	 */
	private String		groupAlias;
	/**
	 * Current value, seeded from the decoded default in the constructor and replaced by setValue;
	 * toIData emits it as propertyValue.
	 */
	private String	propertyValue	= null;

	/**
	 * Creates the instance
	 * 
	 * @param gField the wrapped field definition
	 * @param groupType the group alias
	 */
	public WrapperCustomField( FieldType gField,  String groupType) {
		field = gField;
		groupAlias = groupType;
		// Must follow the field assignment, since getDefaultValue reads the field and its
		// encrypted flag; for an encrypted field the stored default is Base64-decoded, so the held
		// value is plain text.
		propertyValue = getDefaultValue();
		// Every field wrapped through this constructor is flagged as overridden, which toIData
		// reports as isOverride.
		field.setOverride( true );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.metadata.GroupField#getKey()
	 */
	@Override
	public String getKey() {
		return field.getName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.metadata.GroupField#getValue()
	 */
	@Override
	public String getValue() {
		return propertyValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.metadata.GroupField#getSchemaType()
	 */
	@Override
	public String getSchemaType() {
		// When StringUtil.isEmpty reports the type as empty, the schema type falls back to
		// "string".
		return StringUtil.isEmpty( field.getType() ) ? "string" : field.getType();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.metadata.GroupField#getGroupName()
	 */
	@Override
	public String getGroupName() {
		return groupAlias;
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.metadata.GroupField#toIData()
	 */
	@Override
	public IData toIData() {

		// Without both the field and the group alias no record is built and the caller receives
		// null.
		if ( field == null || groupAlias == null ) {
			return null;
		}

		IData customField = IDataFactory.create();
		IDataCursor customFieldCursor = customField.getCursor();
		// The display name falls back to the field name when empty; for example, a field named
		// region with no display name shows region.
		IDataUtil.put( customFieldCursor, "displayName", StringUtils.isEmpty( field.getDisplayName() ) ? field.getName() : field.getDisplayName() );
		// defaultValue is recomputed from the field, so it stays the decoded default even after
		// setValue has changed propertyValue.
		IDataUtil.put( customFieldCursor, "defaultValue", getDefaultValue() );
		IDataUtil.put( customFieldCursor, "propertyValue", propertyValue );
		IDataUtil.put( customFieldCursor, "schemaType", getSchemaType() );
		IDataUtil.put( customFieldCursor, "propertyKey", field.getName() );
		IDataUtil.put( customFieldCursor, "isEncrypted", isEncrypted() );
		IDataUtil.put(customFieldCursor, "isHidden", isHidden() );
		IDataUtil.put( customFieldCursor, "isRequired", field.isIsRequired() );
		IDataUtil.put( customFieldCursor, "isArray", field.isIsArray() );
		// The model type is fixed to Basic for every custom field.
		IDataUtil.put( customFieldCursor, "modelType", FieldModelType.Basic.name() );
		IDataUtil.put( customFieldCursor, "isOverride", field.isOverride() );

		//add allowedValues
		String[] allowedValues = getAllowedValues();
		// The allowedValues key is present only when the lookup yields at least one value; null
		// and empty arrays leave it out.
		if (allowedValues !=null && allowedValues.length>0)
		{
			IDataUtil.put( customFieldCursor, "allowedValues", allowedValues);
		}

		// The cursor is released before the record is returned.
		customFieldCursor.destroy();

		return customField;

	}

	/**
	 * Resolves the allowed values each time toIData runs. It returns null when the field has no
	 * allowed-values text; otherwise it returns either the strings from a service or the split
	 * delimited text. Every assignment is the last step of its branch, so any exception leaves the
	 * initial empty array in place.
	 */
	private String[] getAllowedValues() {
		String value = field.getAllowedValues();
		if(StringUtil.isEmpty(value)){
			return null;
		} 
		
		// Starts empty so that a caught exception returns an empty array rather than null.
		String[] allowedValues = new String[0];
		
		try {
			//Provide dynamic values using the service junctions
			if(field.containsDynamicAllowedValues()){
				String serviceReference = field.getDynamicAllowedValuesService();
				// The referenced service is checked against the allowedValuesSpec specification; a
				// null result is raised as an exception with a localized message and ends as the
				// warning logged below.
				NSName serviceName = ISServiceProxy.validateService(serviceReference, NSName.create("wm.cloudstreams.service.common.lookup.specs:allowedValuesSpec"));
				if(serviceName == null){
					String errorMessage = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0503.0130", new Object[] {serviceReference,"wm.cloudstreams.service.common.lookup.specs:allowedValuesSpec"}).getMessage(InvokeState.getCurrentLocale());
					throw new Exception(errorMessage);
				}
				// The service is invoked with an empty pipeline, and its values string array
				// becomes the allowed list; a null response keeps the empty array.
				IData response = Service.doInvoke(serviceName, IDataFactory.create());
				if(response!=null){
					allowedValues = ValuesEmulator.getStringArray(response,"values");
				}
			}
			else{
				// Static case: the field's text is split into individual values by
				// StringUtil.splitDelimitedString.
				allowedValues = StringUtil.splitDelimitedString(value);
			}
		} catch (Exception e) {
			// Errors are logged, not propagated, so toIData still succeeds and leaves out
			// allowedValues.
			ICloudStreamsLogger.CONNECTION_LOG_RES.logger().warn("0503.0129", e.getLocalizedMessage());
		}
		return allowedValues;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.metadata.GroupField#fieldType()
	 */
	@Override
	public String fieldType() {
		return "custom";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.metadata.GroupField#setValue(java.lang.String)
	 */
	@Override
	public void setValue( String value ) {
		propertyValue = value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.metadata.GroupField#isEncrypted()
	 */
	@Override
	public boolean isEncrypted() {
		return field.isIsEncrypted();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.cloudstreams.metadata.GroupField#isHidden()
	 */
	@Override
	public boolean isHidden() {
		// Unlike isEncrypted, this checks for a missing field and reports false in that case.
		return field==null?false:field.isIsHidden();
	}
	/**
	 * Method to retrive the default value of a field, Base64-decoded when the field is encrypted
	 * @return the default value
	 */
	private String getDefaultValue(){
		String value;
		// Only encrypted, non-null defaults are decoded; a null default stays null and an
		// unencrypted default is returned unchanged.
		if(field.getDefaultValue()!=null && isEncrypted()){
			value = Base64.decodeUTF8( field.getDefaultValue() );
		}else
		{
			value = field.getDefaultValue();
		}
		return value;
	}
	@Override
	public boolean isOverride() {
		return field.isOverride();
	}
}
