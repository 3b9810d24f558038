/*
 * Rebuilds the input and output signature records of a service from a business object's
 * parameters, then applies default values, fixed flags and lookup hints to their fields. The entry
 * points first replace the node at a definition's path in the request or response body with a
 * concrete record that has the business object's fields appended. They then walk the mapping paths
 * down to target fields. Header and parameter defaults are applied by separate overloads. The
 * path, fixed-flag and field-property helpers below are shared by all of these steps.
 */
package com.zallador.cloudstreams.client.controller;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.BusinessObjectRelationshipData;
import com.zallador.cloudstreams.client.common.BusinessParameterData;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.DefinitionInfo;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.LookupModel;
import com.zallador.cloudstreams.client.common.LookupModel.ArgTypeModel;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.MappingsModel.CONTEXT;
import com.zallador.cloudstreams.client.common.MappingsModel.SOURCE;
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
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SignatureHelper {
	
	/**
	 * Key under which the lookup hint is stored in a field's hints.
	 */
	private static final String KEY_NSF_HINTS_LOOKUP = "lookup";

    /**
     * Keeps only mappings whose target map type is "XPATH" and splits them by context; mappings
     * with any other context are dropped. Each body is then updated with null metadata, so its
     * LOOKUP mappings add no lookup hint and the concrete record uses nesting level 1 with no
     * namespace references.
     */
    static void updateSignature(NSRecord requestBody, NSRecord responseBody, BusinessObject businessObject, List<IData> abstractDefinitions, String inputBodyDocType, 
    		String outputBodyDocType, List<MappingsModel> mappings) throws Exception {
		List<MappingsModel> inputMappings = new ArrayList<>();
		List<MappingsModel>	outputMappings = new ArrayList<>();
		for (MappingsModel mappingsModel : mappings) {
			if (!"XPATH".equals(mappingsModel.getTargetMapType())) {
				continue;
			}

			if (CONTEXT.IN.equals(mappingsModel.getContext())) {
				inputMappings.add(mappingsModel);
			} else if (CONTEXT.OUT.equals(mappingsModel.getContext())) {
				outputMappings.add(mappingsModel);
			}
		}
		
    	if (requestBody != null) {
    		updateSignature(inputBodyDocType, requestBody, businessObject, abstractDefinitions, "IN",inputMappings, null);
    	}
    	if (responseBody != null) {
    		updateSignature(outputBodyDocType, responseBody, businessObject, abstractDefinitions, "OUT", outputMappings, null);
    	}
    }

    /*
     * bodyDocType is the template from which the updated record is cloned
     * body is the actual one to update
     */
    static final void updateSignature(String bodyDocType, NSRecord body, BusinessObject businessObject, List<IData> abstractDefinitions, String abstractContext, 
    		List<MappingsModel> mappings, InteractionMetadata metadata) throws Exception {
		// Without a body there is nothing to update, and even the field hints are skipped.
		if(body == null) {
			return;
		}

		if(abstractDefinitions != null) {
			DefinitionInfo defInfo = null;
			for (IData abstractDefinition : abstractDefinitions) {
				IDataCursor cursor = abstractDefinition.getCursor();
				// Only definitions whose lookup type is "businessObject" are considered; all
				// others are skipped.
				String iLookupType = IDataUtil.getString(cursor, "lookupType");			
				if (!"businessObject".equalsIgnoreCase(iLookupType)) {
					cursor.destroy();
					continue;
				}
				// The path is copied to the business object for every "businessObject" definition
				// reached, even one whose context later fails to match. The last definition
				// visited therefore decides the path.
				String path = IDataUtil.getString(cursor, "path");
				if (path != null && !path.isEmpty() && businessObject != null) {
					businessObject.setBusinessObjectPath(path);
				}
				String[] abstractDocTypeNamespace = IDataUtil.getStringArray(cursor, "type");
				String context = IDataUtil.getString(cursor, "context");
				cursor.destroy();
				// The first definition whose context equals the requested one ("IN" or "OUT"),
				// ignoring case, is used and the search stops.
				if (context.equalsIgnoreCase(abstractContext)) {
					defInfo = new DefinitionInfo(path,abstractDocTypeNamespace,context);
					break;
				}
			}
	
			if (defInfo != null && businessObject != null) {
				NSRecord workingRecord = getUpdatedRecord(bodyDocType, businessObject, defInfo, body.getNamespace(), metadata);
				// The node at the definition's path is taken from the rebuilt record and swapped
				// into the body by name. An empty or missing rebuilt record leaves the body as it
				// was.
				if (workingRecord != null && workingRecord.getFieldCount() > 0) {
					NSField workingRecordAsField = NSRecordWmPathProcessor.get(workingRecord,
							defInfo.getPath());
					if (workingRecordAsField != null) {
						updateBody(body, workingRecordAsField);
					}
				}
			}
		}
			
		// Hints run after the record swap, so mapping paths resolve against the newly appended
		// business object fields.
		applyFieldHints(body, mappings, metadata);
	}
    
	/**
	 * Depth-first search by field name. A matching field is removed and the new field is inserted
	 * at the same index, so field order is kept.
	 */
	private static void updateBody(NSRecord body, NSField workingRecordAsField) {
		NSField fields[] = body.getFields();

		for (NSField field : fields) {
			if (field.getName().equals(workingRecordAsField.getName())) {
				int index = body.indexOfField(field);
				body.removeField(index);
				body.insertFieldAt(workingRecordAsField, index);
				break;
			} else if (field instanceof NSRecord) {
				// After a match, a record level stops scanning. Nested records that were visited
				// before the match are still searched, so matches in separate branches can each be
				// replaced with the same field instance.
				updateBody((NSRecord) field, workingRecordAsField);
			}
		}
	}
	
	/**
	 * Referenced document types are left untouched. For a record, each mapping name is parsed as a
	 * path and resolved from the record. For a plain field, the mapping applies only when the
	 * names are equal.
	 */
	static void applyFieldHints(NSField bodyRecord, List<MappingsModel> mappings, InteractionMetadata metadata) {
		if (mappings == null || bodyRecord instanceof NSRecordRef) {
			return;
		}

		for (MappingsModel model : mappings) {
			if (bodyRecord instanceof NSRecord) {
				MapWmPathInfo sourcePathInfo = MapWmPathInfo.create(model.getName());
				WmPathItem[] newSourcePathItems = sourcePathInfo.getPathItems();
				NSField targetField = get((NSRecord) bodyRecord, newSourcePathItems);

				/*
				 * The mapping points to the field at the end of the path - hence set default value to this field
				 */
				if (targetField != null) {
					applyFieldHints(targetField, model, metadata);
				}
			} else if (bodyRecord.getName().equals(model.getName())) {
				// A non-record field can only be the mapping target itself, so its name is
				// compared directly.
				applyFieldHints(bodyRecord, model, metadata);
			}
		}
	}

	/**
	 * LOOKUP mappings add a lookup hint, and only when metadata is present. Any other mapping sets
	 * the value as the default and marks the field fixed, propagating the flag to parents.
	 */
	private static void applyFieldHints(NSField targetField, MappingsModel model, InteractionMetadata metadata) {
		if ("LOOKUP".equals(model.getSourceMapType())) {
			if (metadata != null) {
				setLookup(targetField, metadata.getLookupModel(model.getValue()));
			}
		} else {
			targetField.setDefaultValue(model.getValue());
			markFixedField(targetField, model.isFixed(), true);
		}
	}

	/**
	 * Merges into the field's existing hints when there are any. The "dependencies" entry is
	 * rebuilt from the model's arguments on each call, replacing earlier dependencies.
	 */
	private static void setLookup(NSField targetField, LookupModel lookupModel) {
        Values hints = targetField.getHints() != null && !targetField.getHints().isEmpty() ?
                targetField.getHints() : new Values();
		IData lookupHint = (IData)hints.get(KEY_NSF_HINTS_LOOKUP);
		if (lookupHint == null) {
				lookupHint = IDataFactory.create();
		}

		ValuesEmulator.put(lookupHint, "name", lookupModel.getLookupName());
		
		Map<String, ArgTypeModel> argumentMap = lookupModel.getArgumentMap();
		// Each argument name maps to a path string built by getDependencyValue.
		IData dependenciesIData = IDataFactory.create();
		for (Entry<String, ArgTypeModel> argument : argumentMap.entrySet()) {
			ValuesEmulator.put(dependenciesIData, argument.getKey(), getDependencyValue(argument, lookupModel.getSourceType()));
		}
		ValuesEmulator.put(lookupHint, "dependencies", dependenciesIData);
		
		hints.setValue(KEY_NSF_HINTS_LOOKUP, lookupHint);
		targetField.setHints(hints);
	}
	
	/**
	 * Builds the path a lookup argument is read from. For example, HEADER "auth" gives
	 * "/requestHeaders/auth". PARAMETER "id" gives "/$parameters/id" for a SOAP source and
	 * "/parameters/id" otherwise. XPATH "a/b" gives "/requestBody/a/b", IDATA "x" gives "${x}",
	 * and LITERAL returns the path unchanged.
	 */
	private static String getDependencyValue(
			Entry<String, ArgTypeModel> argument, SOURCE sourceType) {
		String pathSeparator = "/";
		StringBuffer dependencyValue = new StringBuffer();
		ArgTypeModel argumentValue = argument.getValue();
		String argumentPath = argumentValue.getPath();
		
		switch (argumentValue.getType()) {
		case HEADER:
			dependencyValue.append(pathSeparator).append("requestHeaders").append(pathSeparator).append(argumentPath);
			break;
		case PARAMETER:
			String parameterPrefix = SOURCE.SOAP.equals(sourceType) ? "$parameters" : "parameters";
			dependencyValue.append(pathSeparator).append(parameterPrefix).append(pathSeparator).append(argumentPath);
			break;
		case XPATH:
			dependencyValue.append(pathSeparator).append("requestBody").append(pathSeparator).append(argumentPath);
			break;
		case IDATA:
			dependencyValue.append("${").append(argumentPath).append("}"); //Include the pipeline variables as placeholder in the dependency
			break;
		case LITERAL:
			dependencyValue.append(argumentPath);
			break;
		}

		// An argument type not handled by the switch yields an empty string.
		return dependencyValue.toString();
	}

	/**
	 * Follows getRootRecord links upward until a record has none, and returns that top record.
	 */
	private static NSRecord getRootRecord(NSRecord rootRecord) {
		if(rootRecord.getRootRecord() == null) {
			return rootRecord;
		} 
		return getRootRecord(rootRecord.getRootRecord());
	}

	/**
	 * Metadata must be non-null here. A lookup found for the parameter name adds the lookup hint.
	 * The call after the if always runs, so the final fixed flag is the parameter's own isFixed
	 * value.
	 */
	static void applyFieldHints(NSField field, CustomParameter parameter, InteractionMetadata metadata) {
		LookupModel lookupModel = metadata.getLookupModel(parameter.getName(), LookupModel.TargetType.PARAMETER);
		if (lookupModel != null) {
			setLookup(field, lookupModel);
			markFixedField(field, false, /*applyToParents*/false);
		}
		markFixedField(field, parameter.isFixed(), /*applyToParents*/false);
	}
	
	/**
	 * When recursive, a parent is marked with the same flag once all of its children are fixed,
	 * and the walk continues upward. Unfixing therefore never spreads, because the cleared child
	 * makes areChildrenFixed false. Example: street is already fixed; fixing city then fixes its
	 * parent address.
	 */
	private static void markFixedField(NSField field, boolean isFixed, boolean recursive) {
        if (field == null) return;

        NSField currentField = field;
	    // The body and header container records end the walk, so they are never flagged
	    // themselves.
	    do{
	        if("requestBody".equals(currentField.getName()) ||"responseBody".equals(currentField.getName())
	                || "requestHeaders".equals(currentField.getName())|| "responseHeaders".equals(currentField.getName())){
                return;
            }
			currentField.setFixedField(isFixed);
			NSRecord record  = currentField.getParentRecord();
            if(!recursive || !areChildrenFixed(record)) return;
			currentField = record;
		}while (currentField != null);
	}

	/**
	 * A null parent counts as not fixed. A record with no fields counts as fully fixed.
	 */
	private static boolean areChildrenFixed(NSRecord parent) {
	    if(parent == null) return false;

        for (NSField field : parent.getFields()){
	        if(!field.isFixedField()) return false;
        }

	    return true;
    }

    /**
     * An IData default is matched against the record's direct children by name. A String default
     * applies only when the field's name equals the header's name.
     */
    static void applyFieldHints(NSField bodyRecord, CustomHeader header) {
		if (header == null || bodyRecord instanceof NSRecordRef) {
			return;
		}

		Object object = header.getDefaultValue();
		if(object instanceof IData && bodyRecord instanceof NSRecord) {
			NSRecord record = (NSRecord) bodyRecord;

			for(NSField field:record.getFields()) {
				applyDefaultValue(header, field, (IData) object);
			}
		}
		
		else if(object instanceof String && bodyRecord.getName().equals(header.getNsName())) {
			applyDefaultValue(header, bodyRecord, (String) object);
		}
	}

	/**
	 * Sets a scalar default and marks the field fixed, propagating the flag upward.
	 */
	private static void applyDefaultValue(CustomHeader header, NSField field, String value) {
		field.setDefaultValue(value);
		markFixedField(field, header.isFixed(), /*applyToParents*/true);
	}

	private static void applyDefaultValue(CustomHeader header, NSField field, IData idata) {
		if(idata==null) return;
		/*
		 * Get idata
		 * field.datatype/doctype & dimension
		 * call set default value
		 */

		 Object value = ValuesEmulator.get(idata, field.getName());
		 int dim = field.getDimensions();
		 int type = field.getType();
		 // For record fields, array defaults use only their first element. An empty array ends
		 // processing, and dimensions above 2 or a value of the wrong type apply nothing.
		 if(type == NSField.FIELD_RECORD) {
			 NSRecord record = (NSRecord)field;
			 IData idatavalue = null;
			 switch(dim) {	
				 case 0: if(value instanceof IData) {
					idatavalue = (IData)value;
				 }
			 	 break;
				 case 1: if(value instanceof IData[]) {
					IData[] values = (IData[])value;
					if(values.length < 1) return;
					idatavalue = values[0];
				 }
				 break;
				 case 2: if(value instanceof IData[][]) {
					IData[][] values = (IData[][])value;
					if(values.length < 1 || values[0].length < 1) return;
					idatavalue = values[0][0];
				 }
				 break;
				 default: 
				 break;
			 }
			 if(idatavalue!=null) {
				IDataCursor cursor = idatavalue.getCursor();
				for(NSField childField:record.getFields()) {
					// Only children with a key present in the default IData are visited, and each
					// recursion looks its own name up again in that IData.
					if(cursor.first(childField.getName())) {
						applyDefaultValue(header, childField, idatavalue);
					}
				 }
				 cursor.destroy();
			 }
		 }
		 else if(type == NSField.FIELD_STRING) {
			// String fields follow the same rule and use the first element of an array. Field
			// types other than record and string are ignored.
			String strValue = null;
			switch(dim) {	
				case 0: if(value instanceof String) {
					strValue = (String)value;
				}
			   break;
				case 1: if(value instanceof String[]) {
					String[] values = (String[])value;
					if(values.length < 1) return;
					strValue = values[0];
				}
				break;
				case 2: if(value instanceof String[][]) {
					String[][] values = (String[][])value;
					if(values.length < 1 || values[0].length < 1) return;
					strValue = values[0][0];
				}
				break;
				default: 
				break;
			}
			if(strValue!=null) {
				applyDefaultValue(header, field, strValue);
			}
		}
	}
    
    /**
     * Never returns null. A missing business object or parameter list gives an empty array, so no
     * fields are appended.
     */
    private static IData[] prepareBOFields(BusinessObject bo) {
    	IData[] fieldRecords = new IData[0];//populate list of boParameters
    	if (bo != null) {
    		List<BusinessParameterData> parameters = bo.getParameters();
	    	if (parameters != null) {
	    		fieldRecords = new IData[parameters.size()];
	    		for(int i = 0; i < fieldRecords.length; ++i) {
	    			fieldRecords[i] = parameters.get(i).getIData();
	    		}
	    	}
    	}
    	
    	return fieldRecords;
	}
    
    private static final NSRecord getUpdatedRecord(String templateDoctype, BusinessObject businessObject, 
            DefinitionInfo defInfo, Namespace namespace, InteractionMetadata metadata) throws Exception {
        

		// The template is resolved in the namespace and expanded into a concrete record. A null
		// metadata defaults to nesting level 1, no XPath mappings and no namespace references.
		NSRecord templateRecord =(NSRecord) namespace.getNode(NSName.create(templateDoctype));
		NSRecord cleanRecord= ServiceManager.constructConcreteRecord(templateRecord, getNestedDocumentLevel(metadata), metadata != null ? metadata.getXPathMappingModels(null,null) : null,isAllowNSReferenceInSignature(metadata));
		
        MapWmPathInfo sourcePathInfo = MapWmPathInfo.create(defInfo.getPath());
        WmPathItem[] newSourcePathItems = sourcePathInfo.getPathItems();
        // The field at the definition's path is the placeholder that receives the business object
        // fields. If it is missing or not a record, the concrete record is returned unchanged.
        NSField replaceField = get(cleanRecord, newSourcePathItems);

        IData[] fieldRecords = prepareBOFields(businessObject);

        /*
         * replaceRecord is record which will be updated into the flow along 
         * with other docs(request body/response body - signatures input/output)
         */
        if (replaceField != null  && replaceField instanceof NSRecord
				&& fieldRecords!=null && fieldRecords.length > 0) {
			// The xmlns and prefix of the first existing field are reused for the appended fields.
			// For example, a first field "tns:Id" gives the prefix "tns:".
			NSRecord record= (NSRecord)replaceField;
			NSField[]	existingFields= record.getFields();
			Name xmlNamespace = null;
			String fieldPrefix = "";
			for(int i=0;i<existingFields.length;i++) {
				if(i == 0) { // The field to be replaced always has fields with the same xmlns
					xmlNamespace = existingFields[i].getXmlNamespace();
					fieldPrefix = extractPrefix(existingFields[i].getName());
				}
				String name = existingFields[i].getName();
				// Removing the "*any" wildcard ends the scan. A "*doctype" field that comes after
				// it is not set.
				if ("*any".equals(name)) {
					record.removeField(existingFields[i]);
					break;
				} else if("*doctype".equals(name)) { // fixing it to BO type and hiding it from flow
					// A missing or empty business object type leaves "*doctype" as it was.
					String boType = businessObject.getBusinessObjectType();
					if(boType != null && !boType.isEmpty()) {
						existingFields[i].setDefaultValue(boType);
						existingFields[i].setFixedField(true);
					}
				}
			}
			// The appended fields are added to the record inside cleanRecord, so returning
			// cleanRecord includes them.
			appendFieldsToRecord(record, fieldRecords, namespace, xmlNamespace, fieldPrefix);
			return cleanRecord;
        }
        return cleanRecord;
    }
    
    /**
     * Deep copy: nested records are rebuilt in the target namespace, and leaf fields are cloned.
     */
    private static NSRecord createCleanRecord(NSRecord sourceRecord, Namespace namespace) {
		NSRecord record= new NSRecord(namespace, sourceRecord.getName(), sourceRecord.getDimensions());
		record.setXmlNamespace(sourceRecord.getXmlNamespace());
		record.setOptional(sourceRecord.isOptional());
		NSField[] fields= sourceRecord.getFields();
		for (int i=0;i<fields.length;i++) {
			NSField field= sourceRecord.getField(i);
			if (field instanceof NSRecord) {
				NSRecord createCleanRecord= createCleanRecord((NSRecord)field, namespace);
				record.addField(createCleanRecord);
			} else {
				record.addField((NSField)field.clone());
			}
		}
		return record;
	}
 
	/**
	 * Appends fields with no inherited xmlns and no name prefix.
	 */
	public static void appendFieldsToRecord(NSRecord record, IData[] fieldRecords, Namespace namespace) {
		appendFieldsToRecord(record, fieldRecords, namespace, (Name)null, "");
	}
	
    /**
     * Each descriptor becomes one field appended to the record in array order. fieldDimension
     * defaults to 0 when absent.
     */
    private static void appendFieldsToRecord(NSRecord record, IData[] fieldRecords, Namespace namespace, Name xmlNamespace, String fieldPrefix) {
         for(int i = 0; i < fieldRecords.length; ++i) {
             String fieldName = ValuesEmulator.getString(fieldRecords[i], "fieldName");
             int fieldDimension = ValuesEmulator.getInt(fieldRecords[i], "fieldDimension", 0);
             // Use the namespace specified on the field, else keep the current one
             String ns = ValuesEmulator.getString(fieldRecords[i], "xmlNamespace");
             // A namespace given on one descriptor stays in effect for the later siblings and
             // their nested fields, because the variable is reassigned. Changes made inside a
             // nested call do not carry back to the caller.
             if (ns != null && !ns.isEmpty()) {
            	 xmlNamespace = Name.create(ns);
             }
             // The prefix is added only to plain names. Names that already contain a colon,
             // attributes starting with "@", and "*doctype" and "*body" keep their names. With the
             // prefix "tns:", "Name" becomes "tns:Name" while "@id" stays as it is.
             if (fieldName.indexOf(":")<0 && !fieldName.startsWith("@") && !fieldName.equals("*doctype") && !fieldName.equals("*body")) {
            	 fieldName = fieldPrefix+fieldName;
             }
             NSField field = null;
             String wrapperType = ValuesEmulator.getString(fieldRecords[i], "wrapperType");
             String soapType = ValuesEmulator.getString(fieldRecords[i], "soapType");
             IData[] nestedRecords = (IData[])ValuesEmulator.get(fieldRecords[i], "recordList");
             // A descriptor becomes a leaf unless it has a recordList or its soapType is "record".
             // A leaf is an object field when its wrapper type is known and not UNKNOWN, otherwise
             // a string field.
             if(nestedRecords == null&& !"record".equalsIgnoreCase(soapType)) {
            	 if (wrapperType != null && !wrapperType.equals(WrapperType.UNKNOWN.getType())) {
            		 field = new NSField(namespace, fieldName, com.wm.lang.ns.NSField.FIELD_OBJECT, fieldDimension);
            	 } else {
            		 field = new NSField(namespace, fieldName, com.wm.lang.ns.NSField.FIELD_STRING, fieldDimension);
            	 }
             } else {
            	 // Record fields get their nested descriptors appended recursively with the same
            	 // prefix and current xmlns.
            	 field = new NSRecord(namespace, fieldName, fieldDimension);
                 if(nestedRecords != null && nestedRecords.length > 0) {
                     appendFieldsToRecord((NSRecord)field, nestedRecords, namespace, xmlNamespace, fieldPrefix);
                 }
             }
             
             if (xmlNamespace != null) {
            	 field.setXmlNamespace(xmlNamespace);
             }
             updateNSFieldProperties(field, fieldRecords[i]);
             record.addField(field);
         }
     }   
	
	/**
	 * Returns the name part up to and including the first colon. "ns1:Account" gives "ns1:", while
	 * names with no colon or a leading colon give "".
	 */
	private static String extractPrefix(String fieldName) {
		int index = fieldName.indexOf(":");
		return index > 0 ? fieldName.substring(0, index+1) : "";
	}
	
    /**
     * A missing isRequired makes the field optional, and a missing isNillable makes it
     * non-nillable. Only a case-insensitive "true" changes either default.
     */
    private static void updateNSFieldProperties(NSField field, IData fieldRecord) {
    	String fieldLabel = ValuesEmulator.getString(fieldRecord, "fieldLabel");
		if(fieldLabel != null){
            field.setComment(fieldLabel);
        }
		String isRequired = ValuesEmulator.getString(fieldRecord, "isRequired");
		if(isRequired != null && isRequired.equalsIgnoreCase("true")) {
			field.setOptional(false);
    	}
		else {
			field.setOptional(true);
		}
		String isNillable = ValuesEmulator.getString(fieldRecord, "isNillable");
		if(isNillable != null && isNillable.equalsIgnoreCase("true")) {
			field.setNillable(true);
		}
		else {
			field.setNillable(false);
		}
		// A picklist replaces any existing hints with a single user-editable hint.
		String[] picklist = ValuesEmulator.getStringArray(fieldRecord, "picklist");
		if(picklist != null) {
			field.setStringOptions(picklist);
			IData hint=IDataFactory.create();
			ValuesEmulator.put(hint, "field_usereditable", "true");
			field.setHints(hint);
		}
        // A prefixed type such as "xsd:dateTime" is reduced to "dateTime". It becomes the content
        // type only if the W3C datatypes schema defines that simple type.
        String soapType = ValuesEmulator.getString(fieldRecord, "soapType");
		if (soapType != null) {
			int indexOf = soapType.indexOf(":");
			if (indexOf>0) {
				soapType=soapType.substring(indexOf+1); // SoapType may have namespace prefix. Extract only the type name
			}
			NSSchema schema =(NSSchema) field.getNamespace().getNode(NSName.create("pub.schema.w3c:datatypes"));
			if(schema.containsSimpleType(soapType)) {
				SimpleType st = SimpleTypeUtil. create(field.getNamespace(), soapType);
				field.setContentType(st);
			}
		}
		String wrapperType = ValuesEmulator.getString(fieldRecord, "wrapperType");
		setWrapperTypeInField(field, wrapperType);
		
		// A record is closed unless allowUnspecifiedFields is true, so extra fields are rejected
		// by default.
		if (field != null && field instanceof NSRecord) {
			NSRecord childAsRecord = (NSRecord)field;
			boolean allowUnspecifiedFields = ValuesEmulator.getBoolean(fieldRecord, "allowUnspecifiedFields");
			childAsRecord.setClosed(! allowUnspecifiedFields);
		}
    }

	/**
	 * A blank wrapper type is ignored. Only object and string fields take a wrapper code, and
	 * their type stays unchanged.
	 */
	private static void setWrapperTypeInField(NSField field, String wrapperType) {
		if(!StringUtil.isNullEmptyOrBlankString(wrapperType)){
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
     * Walks every path item except the last through nested records, matching each on name, type
     * and dimension. It then finds the last item among the final record's fields. For "a/b/c" it
     * descends into a and b, then returns c. A null or empty path gives null.
     */
    private static NSField get(NSRecord record, WmPathItem[] pathInfo) {
    	if (record == null || pathInfo == null || pathInfo.length == 0) {
    		return null;
    	}
    	
    	int len = pathInfo.length-1;
		for (int i =0 ; i<len;i++) {
			 NSField[] fields = record.getFields();
			 NSRecord next = null;
			 for (int j = 0; j < fields.length; j++) {
	             NSField field = fields[j];
	             // An intermediate match that is not a record cannot be descended into, so the
	             // lookup fails.
	             if (field.getName().equals(pathInfo[i].getName())&&NSRecordWmPathProcessor.typeCheck(field, pathInfo[i]) && NSRecordWmPathProcessor.dimCheck(field, pathInfo[i])) {
	            	 if (field instanceof NSRecord == false) {
	 					return null;
	 				}
	                 next = (NSRecord) field;
	                 break;
	             }
	         }
			 if (next == null) {
				 return null;
			 }
			 record = next;
		}
		return get(record, pathInfo[len], true);
    }
    
	/**
	 * Returns the first field matching the item's name, type and dimension, or null if none
	 * matches.
	 */
	private static NSField get(NSRecord record, WmPathItem wmPathItem, boolean checkTypeAndDim) {

		NSField[] fields = record.getFields();
		for (int j = 0; j < fields.length; j++) {
			NSField field = fields[j];
			if (field.getName().equals(wmPathItem.getName())
					&& NSRecordWmPathProcessor.typeCheck(field, wmPathItem)
					&& NSRecordWmPathProcessor.dimCheck(field, wmPathItem)) {
				return field;
			}
		}

		return null;
	}

    
    /**
     * Namespace references are disallowed unless the configuration enables them.
     */
    private static boolean isAllowNSReferenceInSignature(InteractionMetadata metadata) {
    	boolean allowNSReference = false;
    	if (metadata != null && metadata.getConfiguration() != null) {
    		allowNSReference = metadata.getConfiguration().isAllowNSReferenceInSignature();
    	}
    	return allowNSReference;
    }
    
    /**
     * Nesting depth is 1 unless the configuration gives another value.
     */
    private static int getNestedDocumentLevel(InteractionMetadata metadata) {
    	int nestedLevel = 1;
    	if (metadata != null && metadata.getConfiguration() != null) {
    		nestedLevel = metadata.getConfiguration().getNestedDocumentLevel();
    	}
    	return nestedLevel;
    }
   
	/**
	 * Mutates and returns parentRecord. Parameters with a non-empty recordList become nested
	 * records, built recursively. All other parameters become leaf fields added in list order.
	 */
	public static NSRecord getAsNSRecord(NSRecord parentRecord, List<BusinessParameterData> parameters) {
	    if (parameters != null && parameters.isEmpty() == false) {
	        for (BusinessParameterData param : parameters) {						
			    List<BusinessParameterData> recordList = param.getRecordList();
			    boolean recordListAvailable = recordList != null && !recordList.isEmpty();
			    BusinessObjectRelationshipData boRelationship = param.getBoRelationship();
			    if (recordListAvailable) {
			        // A nested record is named after its relationship when one exists, otherwise
			        // after the parameter's field name.
			        String childRecordName = boRelationship != null ? param.getBoRelationship().getName() : param.getField();
				     
					// A null dimension means 0. A non-numeric dimension throws
					// NumberFormatException from Integer.valueOf.
					int dim = param.getFieldDimension() == null ? 0 : Integer.valueOf(param.getFieldDimension()).intValue();
					NSRecord childRecord = new NSRecord(parentRecord.getNamespace(), childRecordName, dim);
					updateNSFieldProperties(childRecord, param);
					getAsNSRecord(childRecord, recordList);
					parentRecord.addField(childRecord);
				} else { //strings
				    int dim = param.getFieldDimension() == null ? 0 : Integer.valueOf(param.getFieldDimension()).intValue();
				    String soapType = param.getSoapType();
				    // recordListAvailable is always false in this branch, so only a soapType of
				    // "record" gives a record-typed plain field. Otherwise getFieldtype chooses
				    // between object and string.
				    int fieldType = recordListAvailable || "record".equalsIgnoreCase(soapType) ? NSField.FIELD_RECORD : getFieldtype(param);
				    NSField boField = new NSField(parentRecord.getNamespace(), param.getField(), fieldType, dim);
					updateNSFieldProperties(boField, param);
					String[] picklist = param.getPicklist();
					if (picklist != null) {
						boField.setStringOptions(picklist);
					}
					// The type is matched against the W3C datatypes schema, the same way as in the
					// IData overload. The lookup is skipped when the field has no namespace.
					if (soapType != null) {
						int indexOf = soapType.indexOf(":");
						if (indexOf>0) {
							soapType=soapType.substring(indexOf+1); // SoapType may have namespace prefix. Extract only the type name
						}
						if(boField.getNamespace() != null){
							NSSchema schema =(NSSchema) boField.getNamespace().getNode(NSName.create("pub.schema.w3c:datatypes"));
							if(schema.containsSimpleType(soapType)) {
								SimpleType st = SimpleTypeUtil. create(boField.getNamespace(), soapType);
								boField.setContentType(st);
							}
						}
					}
					String wrapperType = param.getWrapperType();
					setWrapperTypeInField(boField, wrapperType);				
				    parentRecord.addField(boField);
				}
	        }
	    }
		return parentRecord;
	}

	/**
	 * Any non-null wrapper type makes an object field. Unlike appendFieldsToRecord, this check
	 * does not exclude UNKNOWN.
	 */
	private static int getFieldtype(BusinessParameterData param) {
		String wrapperType = param.getWrapperType();
		if(wrapperType != null) {
			return NSField.FIELD_OBJECT;
		}
		return NSField.FIELD_STRING;
	}

	/**
	 * Null flags mean optional and non-nillable. The picklist, soapType and wrapper type are
	 * applied by the caller.
	 */
	private static void updateNSFieldProperties(NSField field, BusinessParameterData param) {
    	String fieldLabel = param.getFieldLabel();
		if(fieldLabel!=null) {
			field.setComment(fieldLabel);
		}
		Boolean isRequired = param.isRequired();
		if(isRequired!=null && isRequired) {
			field.setOptional(false);
		} else {
			field.setOptional(true);
		}
		Boolean isNillable = param.isNillable();
		if(isNillable!=null && isNillable) {
			field.setNillable(true);
		} else {
			field.setNillable(false);
		}
		String xmlNamespace = param.getXmlNamespace();
		if(xmlNamespace!=null) {
			field.setXmlNamespace(Name.create(xmlNamespace));
		}
		// The display name is written after the label, so it replaces the label as the comment
		// when both are set.
		String displayName = param.getDisplayName();
		if(displayName!=null) {
			field.setComment(displayName);
		}
	}
}
