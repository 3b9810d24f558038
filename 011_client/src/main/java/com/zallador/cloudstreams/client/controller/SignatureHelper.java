/*
 * Rewrites webMethods signature records (NSRecord trees) for request and response bodies in place.
 * The abstract definition that marks where the business object sits is matched by lookup type and
 * context. A concrete record is built from the body's document type, and the business object's
 * parameters are appended under that path. The resulting field is spliced into the body, replacing
 * the field of the same name. XPath mapping hints and custom header or parameter hints then set
 * default values and "fixed" flags, and a fixed flag climbs to a parent once all its children are
 * fixed. getAsNSRecord separately turns BusinessParameterData lists into a field tree.
 */
package com.zallador.cloudstreams.client.controller;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.BusinessObjectRelationshipData;
import com.zallador.cloudstreams.client.common.BusinessParameterData;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.DefinitionInfo;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.client.common.util.WrapperType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.util.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own; every method works on the NSRecord trees and lists passed in, and
 * most of them change those records directly.
 */
public class SignatureHelper {

	/**
	 * Only mappings whose target map type is XPATH are kept, split into IN and OUT lists; mappings
	 * with any other context are dropped. The request body is paired with the input doc type and
	 * IN mappings, the response body with the output ones. Metadata is passed as null, so nesting
	 * level falls back to 1 and namespace references stay disallowed.
	 */
	static void updateSignature(NSRecord requestBody, 
								NSRecord responseBody, 
								BusinessObject businessObject,
								List<IData> abstractDefinitions,
								String inputBodyDocType,
								String outputBodyDocType,
								List<MappingsModel> mappings) throws Exception {	
		List<MappingsModel> inputMappings = new ArrayList<MappingsModel>();
		List<MappingsModel> outputMappings = new ArrayList<MappingsModel>();
		for(MappingsModel mappingsModel : mappings) {
			if (!"XPATH".equals(mappingsModel.getTargetMapType())) {
				continue;
			}
			if (MappingsModel.CONTEXT.IN.equals(mappingsModel.getContext())) {
				inputMappings.add(mappingsModel);
			} else if (MappingsModel.CONTEXT.OUT.equals(mappingsModel.getContext())) {
				outputMappings.add(mappingsModel);
			}
		}

		if (requestBody != null) {
			updateSignature(inputBodyDocType, requestBody, businessObject, abstractDefinitions, "IN", inputMappings, null);
		}
		if (responseBody != null) {
			updateSignature(outputBodyDocType, responseBody, businessObject, abstractDefinitions, "OUT", outputMappings, null);
		}
	}

	/*
	 * Replaces the business object field of the body with the concrete record
	 * built from the matching abstract definition, then applies the mapping hints.
	 */
	static final void updateSignature(String bodyDocType, 
			NSRecord body, 
			BusinessObject businessObject,
			List<IData> abstractDefinitions,
			String abstractContext, 
			List<MappingsModel> mappings,
			InteractionMetadata metadata) throws Exception {
		// A null body returns before any hints are applied.
		if (body ==  null) return;
		if (abstractDefinitions != null) {
			DefinitionInfo defInfo = null;
			// Picks the first definition whose lookupType is businessObject and whose context
			// equals abstractContext, ignoring case; definitions of other lookup types are
			// skipped.
			for (IData abstractDefinition : abstractDefinitions) {
				IDataCursor cursor = abstractDefinition.getCursor();
				String lookupType = IDataUtil.getString(cursor, "lookupType");
				if (!"businessObject".equalsIgnoreCase(lookupType)) {
					// The cursor is released on both paths, here before skipping and below after
					// the last read.
					cursor.destroy();
					continue;
				}

				String path = IDataUtil.getString(cursor, "path");
				// The business object path is set from every businessObject definition visited,
				// not only the matched one. If none matches, the last one visited leaves its path
				// on the object.
				if (path != null && !path.isEmpty() && businessObject != null) {
					businessObject.setBusinessObjectPath(path);
				}
					
				String[] abstractDocTypeNamespace = IDataUtil.getStringArray(cursor, "type");
				String context = IDataUtil.getString(cursor, "context");
				cursor.destroy();
				if (context.equalsIgnoreCase(abstractContext)) {
					defInfo = new DefinitionInfo(path, abstractDocTypeNamespace, context);
					break;
				}
			}
			
			if (defInfo != null && businessObject != null) {	
				// Builds a fresh record from the body's document type rather than editing the
				// body. Only the field found at the definition's path is lifted out of it and
				// spliced into the body.
				NSRecord workingRecord = getUpdatedRecord(
						bodyDocType, 
						businessObject, 
						defInfo, 
						body.getNamespace(), 
						metadata);
				// An empty working record, or a path that does not resolve in it, leaves the body
				// unchanged.
				if (workingRecord != null && workingRecord.getFieldCount() > 0) {
					NSField workingRecordAsField = NSRecordWmPathProcessor.get(workingRecord, defInfo.getPath());
					if(workingRecordAsField != null) {
						updateBody(body, workingRecordAsField);
					}
				}
			}
		}
		// Mapping hints run even when no definition matched or no business object was given.
		applyFieldHints(body, mappings);
	}		
	
	/**
	 * Depth-first search by field name; the match is removed and the new field inserted at the
	 * same index, so field order is kept. A match inside a nested record does not stop the scan of
	 * the outer record, so several levels can each receive the same field instance.
	 */
	private static void updateBody(NSRecord body, NSField workingRecordAsField) {
		NSField[] bodyFields = body.getFields();
		for (NSField field : bodyFields) {
			if (field.getName().equals(workingRecordAsField.getName())) {
				int index = body.indexOfField(field);
				body.removeField(index);
				body.insertFieldAt(workingRecordAsField, index);
				break;
			}
			if (field instanceof NSRecord) {
				updateBody((NSRecord) field, workingRecordAsField);
			}
		}
	}
	
	/**
	 * Each mapping name is parsed as a wmPath and resolved from the body record; the field found
	 * gets the mapping value as default and its fixed flag, which may then climb to parents. If
	 * the body is a plain field, only a name equal to the mapping name applies. Record references
	 * are left untouched.
	 */
	static void applyFieldHints(NSField bodyRecord, List<MappingsModel> mappings) {
		if (mappings == null || bodyRecord instanceof NSRecordRef) return;
		for (MappingsModel model : mappings) {
			if (bodyRecord instanceof NSRecord) {
				MapWmPathInfo sourcePathInfo = MapWmPathInfo.create(model.getName());
	            WmPathItem[] newSourcePathItems = sourcePathInfo.getPathItems();
	            NSField targetField = get((NSRecord) bodyRecord, newSourcePathItems);
	            if (targetField != null) {
	            	targetField.setDefaultValue(model.getValue());
	            	markFixedField(targetField, model.isFixed(), true);
	            }
			} else if (bodyRecord.getName().equals(model.getName())) {
				bodyRecord.setDefaultValue(model.getValue());
				markFixedField(bodyRecord, model.isFixed(), true);
			}
		}
	}
	
	/**
	 * Custom parameters set the flag on the given field only; recursive is false, so parents are
	 * never marked.
	 */
	static void applyFieldHints(NSField field, CustomParameter parameter) {
		markFixedField(field, parameter.isFixed(), false);
	}
	
	/**
	 * Walks upward from the field, setting the flag at each step, and stops at the four body and
	 * header containers, which are never marked. Example: record R holds a and b; fixing a leaves
	 * R alone because b is not fixed; fixing b then marks R and repeats the check on R's parent.
	 */
	private static void markFixedField(NSField field, boolean isFixed, boolean recursive) {
		if (field == null) return;

		while (true) {
			// request/response body header etc would be last field in hierarchy
			// for custom parameter there will not be mapping parent record, hence recursive would be false
			if ("requestBody".equals(field.getName())
				|| "responseBody".equals(field.getName())
				|| "requestHeaders".equals(field.getName())
				|| "responseHeaders".equals(field.getName())) {
				break;
			}
			field.setFixedField(isFixed);
			NSRecord record = field.getParentRecord();
			// Passing isFixed false clears this field; the parent check then fails, so the walk
			// stops here.
			if (!recursive || !areChildrenFixed(record)) {
				break;
			} else {
				field = record;
				// in case the parent does not have any parent, should not happen
				if (field == null) {
					break;
				}
			}
		}
	}
	
	/**
	 * A null parent returns false, ending the upward walk; a record with no fields returns true.
	 */
	private static boolean areChildrenFixed(NSRecord parent) {
		boolean result = false;
		if (parent == null) {
			return result;
		} 
		for (NSField field : parent.getFields()) {
			if (!field.isFixedField()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * An IData default is applied field by field under the given record by name lookup. A String
	 * default applies only when the field's name equals the header's NS name.
	 */
	static void applyFieldHints(NSField bodyRecord, CustomHeader header) {
		if (header == null || bodyRecord instanceof NSRecordRef) return;
		
		Object object = header.getDefaultValue();
		if (object instanceof IData && bodyRecord instanceof NSRecord) {
			NSRecord record = (NSRecord) bodyRecord; 
			for (NSField field : record.getFields()) {
				applyDefaultValue(header, field, (IData) object);
			}
		} else if (object instanceof String && bodyRecord.getName().equals(header.getNsName())) {
			applyDefaultValue(header, bodyRecord, (String) object);
		}
	}
		
	private static void applyDefaultValue(CustomHeader header, NSField field, String value) {
		field.setDefaultValue(value);
		markFixedField(field, header.isFixed(), true);
	}
	
	/**
	 * Looks the field up by name in the data. For record fields it takes the first element of a
	 * one- or two-dimensional array, then recurses into children present in that element. String
	 * fields take their first element as default; other field types are ignored.
	 */
	private static void applyDefaultValue(CustomHeader header, NSField field, IData data) {
		if (data == null) return;
		
		Object value = ValuesEmulator.get(data, field.getName());
		int dim = field.getDimensions();
		int type = field.getType();
		if (type == NSField.FIELD_RECORD) {
			NSRecord record = (NSRecord) field;
			IData idata = null;
			switch (dim) {
			case 0:
				if (value instanceof IData) idata = (IData) value;
				break;
			case 1:
				if (value instanceof IData[]) {
					IData[] values = (IData[]) (IData[]) value;
					// An empty array returns with nothing set; dimensions above 2 leave idata
					// null, so nothing is applied either.
					if (values.length < 1) return;
					
					idata = values[0];
				}
				break;
			case 2:
				if (value instanceof IData[][]) {
					IData[][] values = (IData[][]) (IData[][]) value;
					if (values.length < 1 || values[0].length < 1) return;
					
					idata = values[0][0];
				}
				break;
			}
			if (idata != null) {
				IDataCursor cursor = idata.getCursor();
				for (NSField childField : record.getFields()) {
					// first is used only to test that the child key exists; the recursion looks
					// the value up again by name.
					if (cursor.first(childField.getName())) {
						applyDefaultValue(header, childField, idata);
					}
				}
				cursor.destroy();
			}
		} else if (type == NSField.FIELD_STRING) {
			String strValue = null;
			switch (dim) {
			case 0:
				if (value instanceof String) strValue = (String) value;
				break;
			case 1:
				if (value instanceof String[]) {
					String[] values = (String[]) (String[]) value;
					if (values.length < 1) return;
					
					// Example: field ids with dimension 1 and value {"x","y"} gets default "x".
					strValue = values[0];
				}
				break;
			case 2:
				if (value instanceof String[][]) {
					String[][] values = (String[][]) (String[][]) value;
					if (values.length < 1 || values[0].length < 1) return;
					
					strValue = values[0][0];
				}
				break;
			}
			
			if (strValue != null) {
				applyDefaultValue(header, field, strValue);
			}			
		}
	}
	
	/**
	 * Converts each parameter to its IData form in list order. A null object or a null parameter
	 * list gives an empty array, which the caller treats as nothing to append.
	 */
	private static IData[] prepareBOFields(BusinessObject bo) {
		IData[] fieldRecords = new IData[0];
		if (bo != null) {
			List<BusinessParameterData> parameters = bo.getParameters();
			if (parameters != null) {
				fieldRecords = new IData [parameters.size()];
				for ( int i = 0; i < fieldRecords.length; i++) {
					fieldRecords[i] = parameters.get(i).getIData();
				}				
			}
		}
		return fieldRecords;		
	}
	
	/* 
	 * Method to override the existing records with the new records
	 */
	private static final NSRecord getUpdatedRecord(
			String templateDoctype, 
			BusinessObject businessObject,
			DefinitionInfo defInfo, 
			Namespace namespace, 
			InteractionMetadata metadata
			) throws Exception {

		// create Clean Record 
		NSRecord  templateRecord = (NSRecord) namespace.getNode(NSName.create(templateDoctype));
		// Nesting level, XPath mapping models and the namespace-reference flag come from metadata;
		// without metadata they default to 1, null and false.
		NSRecord  cleanRecord = ServiceManager.constructConcreteRecord(templateRecord, 
				getNestedDocumentLevel(metadata),
				metadata != null ? metadata.getXPathMappingModels(null, null) : null,
				isAllowNSReferenceInSignature(metadata));
		
		MapWmPathInfo sourcePathInfo = MapWmPathInfo.create(defInfo.getPath());
        WmPathItem[] newSourcePathItems = sourcePathInfo.getPathItems();
        // The placeholder at the definition path must resolve to a record, and there must be
        // parameters; otherwise the template copy is returned without appended fields.
        NSField replaceField = get(cleanRecord, newSourcePathItems);
        
        // get all the fieldRecords
        IData [] fieldRecords = prepareBOFields(businessObject);

		if (replaceField != null && replaceField instanceof NSRecord && fieldRecords != null && fieldRecords.length>0) { // substituting the field.
			NSRecord record = (NSRecord) replaceField;

			NSField existingFields[] = record.getFields();
			Name xmlNamespace = null;
			String fieldPrefix = "";
			
			// XML namespace and prefix are taken from the first existing field. An *any field is
			// removed and the scan stops, so a *doctype listed after it is not updated. A *doctype
			// field gets the business object type as a fixed default.
			for (int i =0; i < existingFields.length; i++) {
				// get the namespace and prefix from the first field
				if (i==0) {
					xmlNamespace = existingFields[i].getXmlNamespace();
					fieldPrefix = extractPrefix(existingFields[i].getName());
				}
				String name = existingFields[i].getName();
				if ("*any".equals(name)) {
						record.removeField(existingFields[i]);
						break;
				} else if ("*doctype".equals(name)) {
					String boType = businessObject.getBusinessObjectType();
					if (boType != null && !boType.isEmpty()) {
						existingFields[i].setDefaultValue(boType);
						existingFields[i].setFixedField(true);
					}
				}
			}
			
			// append the fields to the specified record
			appendFieldsToRecord(record, fieldRecords, namespace, xmlNamespace, fieldPrefix);	
			
		}

		return cleanRecord;

	}	

	/*
	 * this would create a new record from the sourceRecord which will have no users
	 *
	 */
	private static NSRecord createCleanRecord(NSRecord sourceRecord, Namespace namespace) {
		// Builds a deep copy: nested records are rebuilt recursively in the given namespace, other
		// fields are cloned.
		NSRecord record = new NSRecord(namespace, sourceRecord.getName(), sourceRecord.getDimensions());
		record.setXmlNamespace(sourceRecord.getXmlNamespace());
		record.setOptional(sourceRecord.isOptional());
		NSField fields[] = sourceRecord.getFields();
		for(int i = 0; i < fields.length; i++){
			NSField field = sourceRecord.getField(i);
			if (field instanceof NSRecord) {
				NSRecord nsRecord = (NSRecord) field;
				NSRecord createCleanRecord = createCleanRecord(nsRecord, namespace);
				record.addField(createCleanRecord);
			} else {
				record.addField((NSField)field.clone());
			}
		}		
		return record;
	}	
	
	/**
	 * appends BO fields to a record.
	 */
	public static void appendFieldsToRecord(NSRecord record, IData fieldRecords[], Namespace namespace) {	
		// Appends with no inherited XML namespace and an empty prefix, so field names are used as
		// given.
		appendFieldsToRecord(record, fieldRecords, namespace, null, "");
	}
	

	/**
	 * appends BO fields to a record.
	 * 
	 */
	private static void appendFieldsToRecord(NSRecord record, IData fieldRecords[], Namespace namespace, Name xmlNamespace, String fieldPrefix) {
		String fieldName ;
		int fieldDimension ;
		IData[] nestedRecords;
		String soapType;
		String wrapperType;
		String ns;

		// A non-empty xmlNamespace entry replaces the inherited one. Because it overwrites the
		// parameter variable, it also carries to later siblings and to nested records built after
		// it.
		for (int i = 0; i < fieldRecords.length; i++) {
			fieldName = ValuesEmulator.getString(fieldRecords[i], "fieldName");
			fieldDimension = ValuesEmulator.getInt(fieldRecords[i], "fieldDimension", 0);
			ns = ValuesEmulator.getString(fieldRecords[i], "xmlNamespace");
			if(ns != null && !ns.isEmpty()){
				xmlNamespace = Name.create(ns);
			}
		
			// Prefixes only unqualified names that do not start with @ and are not *doctype or
			// *body. Example: prefix "M:" and name "Id" give "M:Id", while "ns:Id" stays as is.
			if (fieldName.indexOf(":") < 0 && !fieldName.startsWith("@")) {
				// if it is not a qualified element add the prefix of the first field
				if(!fieldName.equals("*doctype") && !fieldName.equals("*body"))
					fieldName = fieldPrefix + fieldName;
			}
			NSField field = null;
			wrapperType = ValuesEmulator.getString(fieldRecords[i], "wrapperType");
			soapType = ValuesEmulator.getString(fieldRecords[i], "soapType");
			nestedRecords = (IData[]) ValuesEmulator.get(fieldRecords[i], "recordList");
			// With no nested list and a soapType other than record, a known wrapper type makes an
			// object field and anything else a string field. Otherwise a record is built and
			// filled recursively with the same prefix.
			if (nestedRecords == null && !"record".equalsIgnoreCase(soapType)) {
				if (wrapperType != null && !wrapperType.equals(WrapperType.UNKNOWN.getType())) {
					field = new NSField(namespace, fieldName, NSField.FIELD_OBJECT,fieldDimension);
				} else {
					field = new NSField(namespace, fieldName, NSField.FIELD_STRING,fieldDimension);
				}
			} else {
				field = new NSRecord(namespace, fieldName, fieldDimension);
				if (nestedRecords != null && nestedRecords.length > 0) {
					// nested record
					appendFieldsToRecord((NSRecord) field, nestedRecords, namespace, xmlNamespace, fieldPrefix);
				} 
			}
			if (xmlNamespace != null)
				field.setXmlNamespace(xmlNamespace);

			updateNSFieldProperties(field, fieldRecords[i]);			
			record.addField(field);
		}
	}
	

	/**
	 * extracts prefix from fieldName
	 * fieldName is namespace qualified M:body format
	 */
	private static String extractPrefix(String fieldName) {
		// Example: "M:body" gives "M:"; a name with no colon, or one starting with a colon, gives
		// "".
		int index = fieldName.indexOf(":");
		return index > 0 ? fieldName.substring(0, index + 1) : "";
	}
	
	/**
	 * Fields are optional unless isRequired is "true", and nillable only when isNillable is
	 * "true", both ignoring case.
	 */
	private static void updateNSFieldProperties(NSField field, IData fieldRecord) {
		String fieldLabel = ValuesEmulator.getString(fieldRecord, "fieldLabel");
		if (fieldLabel != null) field.setComment(fieldLabel);

		String isRequired = ValuesEmulator.getString(fieldRecord, "isRequired");
		if (isRequired != null && isRequired.equalsIgnoreCase("true")) {
			field.setOptional(false);
		} else {
			field.setOptional(true);
		}
		
		String isNillable = ValuesEmulator.getString(fieldRecord, "isNillable");
		if (isNillable != null && isNillable.equalsIgnoreCase("true")) {
			field.setNillable(true);
		} else {
			field.setNillable(false);
		}

		// A picklist sets the allowed values and adds a field_usereditable hint.
		String []picklist = ValuesEmulator.getStringArray(fieldRecord,"picklist");
		if(picklist != null){
			field.setStringOptions(picklist);
			IData hint = IDataFactory.create();
			ValuesEmulator.put(hint, "field_usereditable", "true");
			field.setHints(hint);
		}
		
		String soapType = ValuesEmulator.getString(fieldRecord, "soapType");
		if(soapType != null){
			// Strips a namespace prefix, so "xsd:date" becomes "date". The content type is set
			// only if the w3c datatypes schema declares that simple type.
			int indexOf = soapType.indexOf(":");
			if(indexOf >0)
				soapType = soapType.substring(indexOf+1);
			NSSchema schema = (NSSchema) field.getNamespace().getNode(NSName.create("pub.schema.w3c:datatypes"));
			if(schema.containsSimpleType(soapType)){
				SimpleType st = SimpleTypeUtil.create(field.getNamespace(), soapType);
				field.setContentType(st);
			}
		}

		String wrapperType = ValuesEmulator.getString(fieldRecord,"wrapperType");
		setWrapperTypeInField(field, wrapperType);

		// records are closed unless unspecified fields are allowed
		if(field != null && field instanceof NSRecord) {
			NSRecord childAsRecord = (NSRecord)field;
			boolean allowUnspecifiedFields = ValuesEmulator.getBoolean(fieldRecord, "allowUnspecifiedFields");
			childAsRecord.setClosed(!allowUnspecifiedFields);
		}
		
	}

	/**
	 * A non-blank wrapper type sets the Java wrapper code only on object and string fields; the
	 * type is reset to its existing value, and other types are left alone.
	 */
	private static void setWrapperTypeInField(NSField field,
			String wrapperType) {
		if (!StringUtil.isNullEmptyOrBlankString(wrapperType)) {
			int fieldType = field.getType();
			if(fieldType == NSField.FIELD_OBJECT){
				int code = WrapperType.getCode(wrapperType);
				field.setType(NSField.FIELD_OBJECT);
				field.setJavaWrapperType(code);
			}
			if(fieldType == NSField.FIELD_STRING){
				int code = WrapperType.getCode(wrapperType);
				field.setType(NSField.FIELD_STRING);
				field.setJavaWrapperType(code);
			}
		}
	}
	
    /**
     * Every item but the last must match a record field by name, type and dimension, descending
     * one level each time. The last item is then matched against any field. Example: a/b/c needs
     * records a and b, and returns field c inside b, or null.
     */
    private static NSField get(NSRecord record, WmPathItem[] pathInfo) {
        if(record == null || pathInfo == null || pathInfo.length == 0)
            return null;
         
        int len = pathInfo.length - 1;
        for(int i = 0; i < len; i++){
        	NSField[] fields = record.getFields();
        	boolean found = false;
        	for (int j = 0; j < fields.length; j++) {
                NSField field = fields[j];
                if(field.getName().equals(pathInfo[i].getName()) &&
                   NSRecordWmPathProcessor.typeCheck(field, pathInfo[i]) &&
                   NSRecordWmPathProcessor.dimCheck(field, pathInfo[i])){
                     if(field instanceof NSRecord)
                         record = (NSRecord)field;
                     else
                         return null;
                     found = true;
                     break;
                }
			}
        	if (!found)
        		return null;
        }
        return get(record, pathInfo[len], true);
    }
	
    /**
     * Returns the first field matching the item's name, type and dimension, or null.
     */
    private static NSField get(NSRecord record, WmPathItem wmPathItem, boolean checkTypeAndDim) {
    	NSField[] fields = record.getFields();
    	for (int j = 0; j < fields.length; j++) {
          NSField field = fields[j];
          if(field.getName().equals(wmPathItem.getName()) && 
        		  NSRecordWmPathProcessor.typeCheck(field, wmPathItem) &&
                  NSRecordWmPathProcessor.dimCheck(field, wmPathItem)){
        	  	return field;
          }
		}
        return null;
    }
    
	/***************************************** SIGNATURE DEFINITION FLAVOR *****************************************/
	private static boolean isAllowNSReferenceInSignature(InteractionMetadata metadata) {
		// Without metadata or configuration, namespace references are not allowed.
		boolean allowNSReference = false;
		if (metadata != null && metadata.getConfiguration() != null) {
			allowNSReference = metadata.getConfiguration().isAllowNSReferenceInSignature();
		}
		return allowNSReference;
	}

	/***************************************** NESTED DOCUMENT LEVEL *****************************************/
	private static int getNestedDocumentLevel(InteractionMetadata metadata) {
		// Without metadata or configuration, the nesting level is 1.
		int nestedLevel = 1;
		if (metadata != null && metadata.getConfiguration() != null) {
			nestedLevel = metadata.getConfiguration().getNestedDocumentLevel();
		}

		return nestedLevel;
	}


	/**
	 * Adds a field to parentRecord for each parameter, in list order, and returns that same
	 * record; a null or empty list returns it unchanged. A parameter with a non-empty recordList
	 * becomes a child record, named after its relationship if present, else its field name, and is
	 * filled recursively.
	 */
	public static NSRecord getAsNSRecord(NSRecord parentRecord, List<BusinessParameterData> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			return parentRecord;
		}

		for (BusinessParameterData param : parameters) {
			List<BusinessParameterData> recordList = param.getRecordList();
			boolean recordListAvailable = recordList != null && !recordList.isEmpty();

			BusinessObjectRelationshipData boRelationship = param.getBoRelationship();
			if(recordListAvailable) {
				String childRecordName = (boRelationship != null) ? param.getBoRelationship().getName() : param.getField();
				// The dimension string is parsed as an integer; a null value gives 0.
				int dim = (param.getFieldDimension() == null) ? 0 : Integer.valueOf(param.getFieldDimension());
				NSRecord childRecord = new NSRecord(parentRecord.getNamespace(), childRecordName, dim);
				updateNSFieldProperties(childRecord, param);
				getAsNSRecord(childRecord, recordList);
				parentRecord.addField(childRecord);
			} else {
				int dim = (param.getFieldDimension() == null) ? 0 : Integer.valueOf(param.getFieldDimension());
				String soapType = param.getSoapType();
				// recordListAvailable is always false in this branch, so only a soapType of record
				// makes a record-typed field.
				int fieldType = recordListAvailable || "record".equalsIgnoreCase(soapType) ? NSField.FIELD_RECORD : NSField.FIELD_STRING;
				NSField boField = new NSField(parentRecord.getNamespace(), param.getField(), fieldType, dim);

				updateNSFieldProperties(boField, param);
				// Unlike the IData path, a picklist here adds no user-editable hint.
				String[] picklist = param.getPicklist();
				if(picklist != null) {
					boField.setStringOptions(picklist);
				}
				if(soapType != null){
					int indexOf = soapType.indexOf(":");
					if(indexOf >0)
						soapType = soapType.substring(indexOf+1);
					// The datatype schema lookup is skipped when the field has no namespace.
					if(boField.getNamespace() != null) {
						NSSchema schema = (NSSchema) boField.getNamespace().getNode(NSName.create("pub.schema.w3c:datatypes"));
						if(schema.containsSimpleType(soapType)){
							SimpleType st = SimpleTypeUtil.create(boField.getNamespace(), soapType);
							boField.setContentType(st);
						}
					}
				}
				String wrapperType = param.getWrapperType();
				setWrapperTypeInField(boField, wrapperType);

				parentRecord.addField(boField);
			}
		}
		return parentRecord;
	}

	/**
	 * Optional and nillable follow the Boolean flags, with null read as false. A display name,
	 * when present, overwrites the comment set from the field label, because it is applied second.
	 */
	private static void updateNSFieldProperties(NSField field, BusinessParameterData param) {
		String fieldLabel = param.getFieldLabel();
		if (fieldLabel != null) field.setComment(fieldLabel);

		Boolean isRequired = param.isRequired();
		if (isRequired != null && isRequired) {
			field.setOptional(false);
		} else {
			field.setOptional(true);
		}

		Boolean isNillable = param.isNillable();
		if (isNillable != null && isNillable) {
			field.setNillable(true);
		} else {
			field.setNillable(false);
		}

		String xmlNamespace = param.getXmlNamespace();
		if(xmlNamespace != null){
			field.setXmlNamespace(Name.create(xmlNamespace));
		}
		String displayName = param.getDisplayName();
		if(displayName != null){
			field.setComment(displayName);
		}
	}
}
