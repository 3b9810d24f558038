package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.custom.api.BusinessObjectFieldMetadata;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.util.ArrayList;
import java.util.List;

/**
 * BusinessParameterData specifies the details of the parameter.
 */
public class BusinessParameterData implements ValuesCodable, IDataPortable, IDataCodable, BusinessObjectFieldMetadata {

	/**
	 * Name of the field.
	 */
	public static final String FIELD_NAME = "fieldName";

	/**
	 * Label of the field.
	 */
	public static final String FIELD_LABEL = "fieldLabel";

	/**
	 * Native type of the field.
	 */
	public static final String NATIVE_TYPE = "nativeType";

	/**
	 * SOAP type of the field.
	 */
	public static final String SOAP_TYPE = "soapType";
	
	/**
	 * Wrapper type of the field.
	 */
	public static final String WRAPPER_TYPE = "wrapperType";

	/**
	 * Indicates if field is mandatory.
	 */
	public static final String IS_REQUIRED = "isRequired";
	
	/**
	 * Dimension of the field.
	 */
	public static final String FIELD_DIMENSION = "fieldDimension";

	/**
	 * Indicates if field is nillable.
	 */
	public static final String IS_NILLABLE = "isNillable";
	
	/**
	 * List of possible values for the field.
	 */
	public static final String PICKLIST = "picklist";
	
	/**
	 * Namespace of the field.
	 */
	public static final String XML_NAMESPACE = "xmlNamespace";

	/**
	 * Relationship data for this field.
	 */
	public static final String RELATIONSHIP = "relationship";

	/**
	 * List of child records for this field if this field is of type record.
	 */
	public static final String RECORD_LIST = "recordList";
	
	/**
	 * Indicates if field is a custom field.
	 */
	public static final String IS_CUSTOM = "isCustom";
	
	/**
	 * Indicates if field should support user defined parameters 
	 * as map of key values pairs.
	 */
	public static final String ALLOW_UNSPECIFIED_FIELDS = "allowUnspecifiedFields";

	private String fieldName;
	private String fieldLabel;
	private String nativeType;
	private String javaField;
	private boolean isRequired;
	private String fieldDimension;
	private String soapType;
	private String wrapperType;
	private boolean isNillable;
	private String[] picklist;
	private String xmlNamespace;
	private boolean allowUnspecifiedFields;
	private boolean isCustom;
	private BusinessObjectRelationshipData boRelationship;

	/**
	 * List of child records. Populated if this field is of type record.
	 */
	protected List<BusinessParameterData> recordList;

	/**
	 * List of attributes for this field.
	 */
	private List<BusinessObjectAttribute> attributes;
	
	/**
	 * Builds the field from an IData description. A null argument returns at once and leaves every
	 * string, list and relationship null and every flag false. Child records and attributes are
	 * built through their own constructors, so the recursion goes as deep as the recordList
	 * entries are nested.
	 */
	public BusinessParameterData(IData iData) {
		if(iData==null)
			return;
		IDataCursor cursor = iData.getCursor();
		fieldName=IDataUtil.getString(cursor, FIELD_NAME);
		fieldLabel=IDataUtil.getString(cursor, FIELD_LABEL);
		nativeType=IDataUtil.getString(cursor, NATIVE_TYPE);
		javaField=IDataUtil.getString(cursor, "javaField");
		isRequired=IDataUtil.getBoolean(cursor, IS_REQUIRED);
		fieldDimension=IDataUtil.getString(cursor, FIELD_DIMENSION);
		soapType=IDataUtil.getString(cursor, SOAP_TYPE);
		wrapperType=IDataUtil.getString(cursor, WRAPPER_TYPE);
		isNillable=IDataUtil.getBoolean(cursor, IS_NILLABLE);
		picklist=IDataUtil.getStringArray(cursor, PICKLIST);
		xmlNamespace=IDataUtil.getString(cursor, XML_NAMESPACE);
		isCustom=IDataUtil.getBoolean(cursor, IS_CUSTOM);
		allowUnspecifiedFields=IDataUtil.getBoolean(cursor, ALLOW_UNSPECIFIED_FIELDS);
		IData relationshipIData = IDataUtil.getIData(cursor, RELATIONSHIP);
		if(relationshipIData != null)
			boRelationship = new BusinessObjectRelationshipData(relationshipIData);
		IData[] recordList = (IData[])IDataUtil.get(cursor, RECORD_LIST);
		// An absent or empty recordList leaves recordList null rather than empty. getIData also
		// omits the key for an empty list, so an empty list comes back as null after a round trip.
		if(recordList != null && recordList.length > 0)
			setRecordListFromIData(recordList);
		IData[] attributesIDataArr = IDataUtil.getIDataArray(cursor, "attributes");
		if(attributesIDataArr != null){
			this.attributes = new ArrayList<>();
			for(IData attributesIData : attributesIDataArr){
				BusinessObjectAttribute attribute = new BusinessObjectAttribute(attributesIData);
				this.attributes.add(attribute);
			}
		}
		cursor.destroy();
	}

	/**
	 * Constructs list of BusinessParameterData objects from IData array and set the same in field.
	 * @param recordList child records.
	 */
	protected void setRecordListFromIData(IData[] recordList) {
		// Replaces any existing child list. Child i comes from recordList[i]. A null entry yields
		// a child with every value unset, because the constructor returns early on null.
		this.recordList = new ArrayList<BusinessParameterData>();
		BusinessParameterData businessParameterData;
		for(int i=0;i<recordList.length;i++) {
			businessParameterData = new BusinessParameterData(recordList[i]);
			this.recordList.add(businessParameterData);
		}
	}

    /**
     * @return name of the field
     */
	public String getField() {
		return fieldName;
	}

	/**
	 * @return label of the field
	 */
	public String getFieldLabel() {
		return fieldLabel;
	}

    /**
     * @return java equivalent for the field
     */
	public String getJavaField() {
		return javaField;
	}

	/**
	 * Getter for relationship data.
     * @return relationship data of the field.
     */
	public BusinessObjectRelationshipData getBoRelationship() {
		return boRelationship;
	}
	
	public void setBoRelationship(BusinessObjectRelationshipData boRelationship) {
		this.boRelationship = boRelationship;
	}

	/**
	 * @deprecated Replaced by {@link #getIData()} 
	 **/
	@Deprecated
	public IData getAsData() {
		return getIData();
	}

	/**
	 * @deprecated Replaced by {@link #setIData(IData)} 
	 **/
	@Deprecated
	public void setFromData(IData data) {
		setIData(data);
	}

	/**
	 * A null Values leaves the field unchanged. Any other value is read through setIData.
	 */
	public void setValues(Values values) {
		if (values == null) {
			return;
		}
		final IData data = values.getIData();
		setIData(data);					
	}

	public Values getValues() {
		final IData data = getIData();
		return Values.use(data);
	}
	
    /**
	 * @return if field is mandatory or not
	 */
	public boolean isRequired() {
		return isRequired;
	}

	/**
	 * @return the field dimension
	 */
	public String getFieldDimension() {
		return fieldDimension;
	}

	public void setFieldDimension(String fieldDimension) {
		this.fieldDimension = fieldDimension;
	}

	/**
	 * @return the soap type
	 */
	public String getSoapType() {
		return soapType;
	}

	public void setSoapType(String soapType) {
		this.soapType = soapType;
	}

	/**
	 * @return wrapper type of the field.
	 */
	public String getWrapperType() {
		return wrapperType;
	}

	public void setWrapperType(String wrapperType) {
		this.wrapperType = wrapperType;
	}

	/**
	 * @return whether field is nillable or not
	 */
	public boolean isNillable() {
		return isNillable;
	}

	public void setNillable(boolean isNillable) {
		this.isNillable = isNillable;
	}

	/**
	 * @return the picklist of field
	 */
	public String[] getPicklist() {
		return picklist;
	}

	public void setPicklist(String[] picklist) {
		this.picklist = picklist;
	}

	/**
	 * @return the namespace
	 */
	public String getXmlNamespace() {
		return xmlNamespace;
	}

	public void setXmlNamespace(String xmlNamespace) {
		this.xmlNamespace = xmlNamespace;
	}

	public void setField(String field) {
		this.fieldName = field;
	}
	
	/**
	 * @return native type of the field
	 */
	public String getNativeType() {
		return nativeType;
	}

	public void setNativeType(String nativeType) {
		this.nativeType = nativeType;
	}

	public void setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
	}

	public void setJavaField(String javaField) {
		this.javaField = javaField;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public void setRecordList(List<BusinessParameterData> recordList) {
		this.recordList = recordList;
	}

	/**
	 * Returns the list of child records for this field.
	 * @return list of child records.
	 */
	public List<BusinessParameterData> getRecordList() {
		// Returns the held list itself, so changes the caller makes to it change this field's
		// children. setRecordList keeps the given reference in the same way.
		return recordList;
	}
	
	/**
	 * Returns attributes list.
	 */
	@Override
	public List<BusinessObjectAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<BusinessObjectAttribute> attributes) {
		this.attributes = attributes;
	}

	@Override
	public void setIData(IData idata) {
		IDataCursor cursor = idata.getCursor();
		fieldName=IDataUtil.getString(cursor, FIELD_NAME);
		fieldLabel=IDataUtil.getString(cursor, FIELD_LABEL);
		nativeType=IDataUtil.getString(cursor, NATIVE_TYPE);
		javaField=IDataUtil.getString(cursor, "javaField");
		isRequired=IDataUtil.getBoolean(cursor, IS_REQUIRED);
		fieldDimension=IDataUtil.getString(cursor, FIELD_DIMENSION);
		soapType=IDataUtil.getString(cursor, SOAP_TYPE);
		wrapperType=IDataUtil.getString(cursor, WRAPPER_TYPE);
		isNillable=IDataUtil.getBoolean(cursor, IS_NILLABLE);
		picklist=IDataUtil.getStringArray(cursor, PICKLIST);
		xmlNamespace=IDataUtil.getString(cursor, XML_NAMESPACE);
		isCustom = IDataUtil.getBoolean(cursor, IS_CUSTOM);
		allowUnspecifiedFields=IDataUtil.getBoolean(cursor, ALLOW_UNSPECIFIED_FIELDS);
		IData relationshipIData = IDataUtil.getIData(cursor, RELATIONSHIP);
		if(relationshipIData != null)
			boRelationship = new BusinessObjectRelationshipData(relationshipIData);
		IData[] recordList = (IData[])IDataUtil.get(cursor, RECORD_LIST);
		if(recordList != null && recordList.length > 0)
			setRecordListFromIData(recordList);
		IData[] attributesIDataArr = IDataUtil.getIDataArray(cursor, "attributes");
		if(attributesIDataArr != null){
			this.attributes = new ArrayList<BusinessObjectAttribute>();
			for(IData iData : attributesIDataArr){
				BusinessObjectAttribute attribute = new BusinessObjectAttribute(iData);
				this.attributes.add(attribute);
			}
		}
		cursor.destroy();
	}

	@Override
	public IData getIData() {
		IDataMap map = new IDataMap();
		map.put(FIELD_NAME, fieldName);
		map.put(FIELD_LABEL, fieldLabel);
		map.put(FIELD_DIMENSION, fieldDimension);
		map.put(NATIVE_TYPE, nativeType);
		map.put(SOAP_TYPE, soapType);
		map.put(WRAPPER_TYPE, wrapperType);
		map.put(IS_REQUIRED, isRequired);
		map.put(IS_NILLABLE, isNillable);
		map.put(PICKLIST, picklist);
		map.put(XML_NAMESPACE, xmlNamespace);
		map.put(IS_CUSTOM, isCustom);
		map.put(ALLOW_UNSPECIFIED_FIELDS, allowUnspecifiedFields);
		if(boRelationship != null)
			map.put(RELATIONSHIP, boRelationship.getIData());
		if(recordList != null && recordList.size()>0) {
		    IData[] bpIData = getBusinessParameterAsIData();
			map.put(RECORD_LIST, bpIData);
		}
		// The attributes key is always written, as null when there are no attributes. Relationship
		// and recordList are left out when absent.
		IData[] attributeVals = null;
		if(attributes != null){
			attributeVals = new IData[attributes.size()];
			for(int i = 0; i < attributes.size(); i++){
				attributeVals[i] = attributes.get(i).getIData();
			}
		}
		map.put("attributes", attributeVals);
		return map.getIData();
	}

	/**
	 * Constructs IData array from list of BusinessParameterData objects.
	 * @return IData array of child records.
	 */
	protected IData[] getBusinessParameterAsIData() {
		// Requires recordList to be non-null; getIData calls this only for a non-empty list. Child
		// order is kept. Each child serializes its own children, so the output nests as deeply as
		// the records do.
		BusinessParameterData[] bpData = this.recordList.toArray(new BusinessParameterData[0]);
		IData[] bpIData = new IData[bpData.length];
		for(int i=0;i<bpData.length;i++) {
			bpIData[i] = bpData[i].getIData();
		}
		return bpIData;
	}

	/*
	 * BusinessObjectFieldMetadata implementation.
	 */
	@Override
	public boolean isCustom() {
		return isCustom;
	}
	
	public void setCustom(boolean isCustom) {
		this.isCustom = isCustom;
	}

	@Override
	public String getName() {
		return getField();
	}

	@Override
	public String getDisplayName() {
		return getFieldLabel();
	}

	@Override
	public String getDimension() {
		return getFieldDimension();
	}

	@Override
	public List<BusinessObjectFieldMetadata> getFields() {
		List<BusinessParameterData> parameters = getRecordList();
		List<BusinessObjectFieldMetadata> boFieldsMetadata = new ArrayList<BusinessObjectFieldMetadata>();
		if(parameters!=null && !parameters.isEmpty()){			
			BusinessObjectFieldMetadata csBusinessObjectField;
			for(BusinessParameterData businessParameterData: parameters){
				csBusinessObjectField = businessParameterData;
				boFieldsMetadata.add(csBusinessObjectField);				
			}
			return boFieldsMetadata;
		}
		return boFieldsMetadata;
	}

	public boolean isAllowUnspecifiedFields() {
		return allowUnspecifiedFields;
	}

	public void setAllowUnspecifiedFields(boolean allowUnspecifiedFields) {
		this.allowUnspecifiedFields = allowUnspecifiedFields;
	} 
}
