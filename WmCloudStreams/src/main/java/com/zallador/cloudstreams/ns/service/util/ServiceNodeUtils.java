package com.zallador.cloudstreams.ns.service.util;

import com.zallador.cloudstreams.client.common.AbstractInteractionMetadata;
import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.BusinessParameterData;
import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.DefinitionInfo;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InteractionModelHandler;
import com.zallador.cloudstreams.client.common.LookupModel;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.Messages;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.client.common.util.TransformerUtil;
import com.zallador.cloudstreams.client.common.util.WrapperType;
import com.zallador.cloudstreams.client.custom.HandlersUserOptions;
import com.zallador.cloudstreams.client.custom.InteractionContext;
import com.zallador.cloudstreams.client.custom.RESTUserOptions;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.util.Name;
import com.wm.util.Values;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * This class contains utility methods to deal with
 * Cloudstreams service node parameters.
 *  
 *
 */
public class ServiceNodeUtils {
	
	public static void applyFieldHints(NSField bodyRecord, CustomHeader header){
		// References are left untouched. A String default applies only to the field whose name
		// equals the header's nsName; an IData default is matched against each direct child.
		if(header == null || bodyRecord instanceof NSRecordRef) {
			return;
		}
		Object defaultValue = header.getDefaultValue();
		if(defaultValue instanceof IData) {
			if(bodyRecord instanceof NSRecord){
				NSRecord record = (NSRecord)bodyRecord;
				for (NSField field : record.getFields()) {
					applyDefaultValue(header, field, (IData) defaultValue);
				}
			}
		} else if(defaultValue instanceof String && bodyRecord.getName().equals(header.getNsName())) {
			applyDefaultValue(header, bodyRecord, (String) defaultValue);
		}
	}
	
	private static void applyDefaultValue(CustomHeader header, NSField field, IData idata) {
		if(idata == null){
			return;
		}
		// Only the first element of an array value is used. An empty array, a dimension above 2,
		// or a type other than string or record leaves the field unchanged.
		Object value = ValuesEmulator.get(idata, field.getName());
		int dim = field.getDimensions();
		int type = field.getType();
		if (type == NSField.FIELD_RECORD) {
			NSRecord record = (NSRecord) field;
			IData idatavalue = null;
			switch (dim){
				case 0:
					if(value instanceof IData){
						idatavalue = (IData)value;
					}
					break;
				case 1:
					if(value instanceof IData[]){
						IData[] values = (IData[]) value;
						if(values.length < 1){
							return;
						}
						idatavalue = values[0];
					}
					break;
				case 2:
					if(value instanceof IData[][]){
						IData[][] values = (IData[][]) value;
						if(values.length < 1 || values[0].length < 1){
							return;
						}
						idatavalue = values[0][0];
					}
					break;
			}
			if(idatavalue == null){
				return;
			}
			IDataCursor cursor = idatavalue.getCursor();
			// Recursion descends only into children that have an entry in the value, so absent
			// children keep their current defaults.
			for (NSField childField : record.getFields()) {
				if(cursor.first(childField.getName())){
					applyDefaultValue(header, childField, idatavalue);
				}
			}
			cursor.destroy();
		} else if (type == NSField.FIELD_STRING) {
			String strValue = null;
			switch (dim){
				case 0:
					if(value instanceof String){
						strValue = (String)value;
					}
					break;
				case 1:
					if(value instanceof String[]){
						String[] values = (String[]) value;
						if(values.length < 1){
							return;
						}
						strValue = values[0];
					}
					break;
				case 2:
					if(value instanceof String[][]){
						String[][] values = (String[][]) value;
						if(values.length < 1 || values[0].length < 1){
							return;
						}
						strValue = values[0][0];
					}
					break;
			}
			if(strValue == null){
				return;
			}
			applyDefaultValue(header, field, strValue);
		}
	}

	private static void applyDefaultValue(CustomHeader header, NSField field, String value){
		field.setDefaultValue(value);
		
		// Marking walks upward, so the last unfixed child of a record also fixes its parent.
		markFixedField(field, header.isFixed(),true);
	}
	/**
	 * Marks current {@link NSField} as a fixed field. In addition, if {@code recursive} flag is true, it marks all the recursive parents to be 
	 * fixed, as all the children in it are fixed.
	 * @param field current {@link NSField}
	 * @param isFixed true if the field has to be marked as fixed, false otherwise.
	 * @param recursive true if it has to mark all recursive parents as fixed, false otherwise.
	 */
	private static void markFixedField(NSField field, boolean isFixed, boolean recursive) {
		if(field == null) {
			return;
		}
		NSField currentField = field;
		// The walk stops at the body and header containers, which are never marked. Each parent is
		// marked only while all of its children are fixed. For example, fixing the last open child
		// of "address" fixes "address", and the walk then checks the record above it.
		while(true) {
			if("requestBody".equals(currentField.getName())
					|| "responseBody".equals(currentField.getName())
					|| "requestHeaders".equals(currentField.getName())
					|| "responseHeaders".equals(currentField.getName())) {
				break;
			}
			currentField.setFixedField(isFixed);
			NSRecord record = currentField.getParentRecord();
			if(!recursive || !areChildrenFixed(record) ) {
				break;
			}
			currentField = record;
			if(currentField == null) {
				break;
			}
		}
	}
	/**
	 * If all children of current {@link NSRecord} are fixed, this method returns true, else it returns false.
	 * @param parent Current {@link NSRecord}
	 * @return true, if all children are fixed, false otherwise.
	 */
	private static boolean areChildrenFixed(NSRecord parent) {
		// A null parent (the top of the tree) ends the upward walk.
		if(parent == null) {
			return false;
		}
		for (NSField field : parent.getFields()) {
			if(!field.isFixedField()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Set object types in the record fields that are marked with object type setting. 
	 * @param body root record representing the complete schema of request or response.
	 * @param customDocTypes array of custom doc types that have to be marked with 'changed' method applied.
	 * @param metadata interaction metadata
	 * @return true if method has applied any change, false otherwise.
	 */
	public static boolean fillSchemaObjectFields(NSRecord body, CustomDocType[] customDocTypes, InteractionMetadata metadata){
		boolean updated = false;
		// customDocTypes must not be null. Only changed types whose path resolves to a record are
		// replaced.
		for (CustomDocType customDocType : customDocTypes) {
			if(!customDocType.typeChanged()){
				continue;
			}
			NSField field = NSRecordWmPathProcessor.get(body, customDocType.getPath());
			if(!(field instanceof NSRecord)){
				continue;
			}
			// The replacement takes the old field's position, name, dimensions, XML namespace and
			// optional flag, so the order and shape of the surrounding signature do not change.
			NSRecord newRecord = (NSRecord) getRecord(NSName.create(customDocType.getUserType()), metadata).deepClone();
			newRecord.setDimensions(field.getDimensions());
			newRecord.setName(field.getName());
			newRecord.setXmlNamespace(field.getXmlNamespace());
			newRecord.setOptional(field.isOptional());
			newRecord.setPackage(null);
			NSRecord parentRecord = field.getParentRecord();
			int position = parentRecord.indexOfField(field);
			parentRecord.removeField(position);
			parentRecord.insertFieldAt(newRecord, position);


			// The "*doctype" field is pinned to the user type and fixed, so the chosen type shows
			// in the signature and cannot be edited.
			NSField docTypefield = newRecord.getFieldByName("*doctype");
			if(docTypefield != null){
				docTypefield.setDefaultValue(customDocType.getUserType());
				docTypefield.setFixedField(true);
			}
			updated = true;
		}
		return updated;
	}
	/**
	 * Gets the NS record according to ns name and whether a concrete record or user may have the original reference kept in it. 
	 * @param name ns name of the record being looked for the original record in server service node. 
	 * @param removeDocReference if true, it removes the record reference and returns the concrete definition of the record.
	 * @param metadata interaction metata for determining the number nested levels to be considered for the expanded record.
	 * @return the ns record represented by the given name, or a record holding only a {@code *body} field if no such record exists.
	 */
	static NSRecord getRecord(NSName name, boolean removeDocReference, InteractionMetadata metadata) {
		NSNode nsNode = null;
		Namespace serverNS = Namespace.current();
		nsNode = serverNS.getNode(name);
		if (nsNode != null && nsNode instanceof NSRecord) {
			int nestedDocumentLevel = getNestedDocumentLevel(metadata);
			// removeDocReference selects full expansion, ignoring mappings. Otherwise expansion is
			// mapping-aware and keeps references only when the configuration allows them.
			return removeDocReference ? constructConcreteRecord((NSRecord) nsNode, nestedDocumentLevel , metadata) : constructConcreteRecord((NSRecord) nsNode, nestedDocumentLevel, metadata.getXPathMappingModels(null, null), isNSReferenceAllowedInSignature(metadata));
		}
		NSRecord emptyRecord = new NSRecord(null);
		NSField field = new NSField(null, "*body", NSField.FIELD_OBJECT, 0);
		emptyRecord.addField(field);
		return emptyRecord;
	}

	/**
	 * If given metadata holds defined nestedDocumentLevel then it returns the same or else it returns default nestedDocumentLevel i.e 1.
	 * @param metadata metadata of an existing service node.
	 * @return nestedDocumentLevel.
	 */
	public static int getNestedDocumentLevel(InteractionMetadata metadata) {
		// Configured levels of zero or below fall back to 1.
		int nestedDocumentLevel = 1;
		if(metadata != null && metadata.getConfiguration() != null && metadata.getConfiguration().getNestedDocumentLevel() > 0){
			nestedDocumentLevel = metadata.getConfiguration().getNestedDocumentLevel();
		}
		return nestedDocumentLevel;
	}
	/**
	 * If given metadata holds information to use ns reference inside the signature of the service node, then returns true or else returns false. 
	 * @param metadata metadata of an existing service node. 
	 * @return boolean value saying the use of reference/concrete record inside service node signature. 
	 */
	public static boolean isNSReferenceAllowedInSignature(InteractionMetadata metadata) {
		boolean allowNSReference = false;
		if(metadata != null && metadata.getConfiguration() != null){
			allowNSReference = metadata.getConfiguration().isAllowNSReferenceInSignature();
		}
		return allowNSReference;
	}

	/**
	 * Expand the original definition of an NSRecord to specified levels according 
	 * to the current xPaths in the transformer, while also taking an 
	 * additional input to indicate whether the service node signature should
	 * include refs or not, and return the expanded NSRecord.
	 * 
	 * @param record the NSRecord to be expanded 
	 * @param level the number of levels required
	 * @param mappingModels list of associated mappings
	 * @param allowRef determines the use of NSReference in expanded Record
	 * @return the expanded NSRecord 
	 */
	public static NSRecord constructConcreteRecord(NSRecord record, int level, List<MappingsModel> mappingModels, boolean allowRef) {
		return constructConcreteRecord (record, new HashMap<NSName, Integer>(),true, level, mappingModels, allowRef, new Stack<String>());
	}
	/**
	 * Returns new cloned and expanded record, or the original record if references are allowed and it is not part of any xPath mapping. 
	 * This method takes care of recursive cases where a doc type contains {@code X - > Y -> Z -> X} children.
	 * @param record The original NSRecord that have to be expanded.
	 * @param nsNameFrequencyMap contains frequency of nsnames till present node
	 * @param cloneContentType Whether the content types of contained fields have to be deep cloned as well 
	 * @param level level of expansion.
	 * @param mappingModels list of associated mappings
     * @param allowRef determines the use of NSReference in expanded Record
	 * @param pathStack contains the names of nsrecord and nsfield entered till recursion reaches the current field
	 */
	private static NSRecord constructConcreteRecord(NSRecord record, Map<NSName, Integer> nsNameFrequencyMap, boolean cloneContentType, int level, List<MappingsModel> mappingModels, boolean allowRef, Stack<String> pathStack) {
		// With references allowed, a record on no mapped path is returned as is, not cloned. The
		// result can then share field instances with the original definition.
		if (allowRef && recordNotInXPath(record, mappingModels, pathStack)) {
			return record;
		}
		
		NSName nsname = record.getNSName();
		// A reference without its own NSName is counted under the referenced record's name. An
		// unresolved reference yields null, which the caller treats as a dropped field.
		if (nsname == null && record instanceof NSRecordRef) {
			NSRecord actualRecord = ((NSRecordRef) record).getNSRecord();
			if (actualRecord == null)
				return null;
			nsname = actualRecord.getNSName();
		}
		// Depth limit per doc type. With level 1, a type that contains itself (X -> X, or X -> Y
		// -> Z -> X) is expanded once and the inner occurrence is dropped. With level 2 it is
		// expanded twice and the third occurrence is dropped.
		if (nsname != null && nsNameFrequencyMap.containsKey(nsname)) {
			if(getEntryFrequency(nsNameFrequencyMap, nsname) >= level){
				return null;
			}
		}
		NSRecord clone = null;
		if (record instanceof NSRecordRef) {
			clone = ((NSRecordRef) record).getNSRecord();
			clone = (NSRecord) clone.clone();
			clone.setName(record.getName());
			clone.setXmlNamespace(record.getXmlNamespace());
			clone.setDimensions(record.getDimensions());
			clone.setPackage(null);
			clone.setOptional(record.isOptional());
		} else {
			clone = (NSRecord) record.clone();
		}
		// The count is recorded under the copy's name before that name is cleared on the copy.
		nsname = clone.getNSName();
		if (nsname != null) {
			Integer frequency = nsNameFrequencyMap.get(nsname);
			if(frequency == null){
				nsNameFrequencyMap.put(nsname, 1);
			}else{
				nsNameFrequencyMap.put(nsname, ++frequency);
			}
			clone.setNSName(null);
		}
		// The field count is read from the original, because the copy's fields are removed next
		// and rebuilt one by one from the original's fields.
		int count = record.getFieldCount();
		if (count == 0) {
			return clone;
		}
		clone.removeAllFields();
		for (int i = 0; i < count; i++) {
			NSField field = record.getField(i);
			if (field instanceof NSRecord) {
				// pathStack holds the field names from the root down to this child, for the xPath
				// check; the push and pop must stay paired around the recursive call.
				pathStack.push(field.getName());
				// Each child branch gets its own copy of the frequency map. Counts therefore
				// follow the path from the root, so two sibling fields of the same doc type each
				// get the full level budget.
				field = constructConcreteRecord((NSRecord) field,
						new HashMap<NSName, Integer>(nsNameFrequencyMap), cloneContentType, level, mappingModels, allowRef, pathStack);
				pathStack.pop();
				// A null result means the child hit the depth limit or was an unresolved
				// reference; the field is left out of the copy instead of being added empty.
				if(field == null)
					continue;
			} else if (cloneContentType) {
				// Only cloneContentType decides between a deep clone and fastClone for non-record
				// fields; all callers shown here pass true.
				field = (NSField) field.clone();
			} else {
				field = (NSField) field.fastClone();
			}
			clone.addField(field);
		}
		return clone;
	}

    /**
     * Check if the dropped ref would appear in one of the xPath mappings or the associated children, and return false if it does. Otherwise returns true.
     * @param record NSRecord of the ref present in the tree
     * @param mappingModels list of associated mappings
     * @param pathStack contains the names of nsrecord and nsfield entered till recursion reaches the current field
     * @return true if it is not in the xPath and hence, may be dropped
     */
    private static boolean recordNotInXPath(NSRecord record, List<MappingsModel> mappingModels, Stack<String> pathStack) {
        if (mappingModels == null || mappingModels.size() == 0)
            return true;
        if (record == null)
            return true;
        boolean recordNotInPath = true;
        String recordName = record.getName();
        // An unnamed record with an empty path is the root. It counts as mapped, so the root is
        // always expanded.
        if (recordName == null && pathStack.isEmpty())
            return false;
        String xPath = buildXPathFromStack(pathStack);
        // A named record with no path above it is treated as unmapped and may be kept as a
        // reference.
        if (xPath.equals(""))
            return true;
        
        // Matching is a plain substring test on the mapping names. For example, path "order/item"
        // also matches a mapping named "x/order/items".
        if (recordName != null)
            recordNotInPath = mappingModels.stream().
                    map(MappingsModel::getName).
                    noneMatch(n -> n.contains(xPath));
        else if (recordName == null) {
            NSField fields[] = record.getFields();
            for (NSField eachField : fields) {
                recordNotInPath = mappingModels.stream()
                                .map(MappingsModel::getName)
                                .noneMatch(n -> n.contains(eachField.getName()));
            }
        }
        return recordNotInPath;
    }

    private static int getEntryFrequency(Map<NSName, Integer> nsNameFrequencyMap, NSName nsName) {
		if(nsNameFrequencyMap == null || nsNameFrequencyMap.size() == 0){
			return 0;
		}

		return nsNameFrequencyMap.get(nsName);

	}

	/**
	 * Builds an xPath from the current Stack of the NSRecord recursion tree.
     * @param pathStack contains the names of nsrecord and nsfield entered till recursion reaches the current field
	 * @return xPath from current node
	 */

	private static String buildXPathFromStack(Stack<String> pathStack) {
		// Stack iterates from bottom to top, so the root comes first. For example,
		// ["requestBody","items","address"] gives "requestBody/items/address" once the trailing
		// slash is removed.
		if (pathStack == null || pathStack.isEmpty())
			return "";
		Iterator<String> iterator = pathStack.iterator();
		StringBuilder sb = new StringBuilder();
		String currentElement = null;
		while (iterator.hasNext()) {
			currentElement = iterator.next();
			sb.append(currentElement + "/");
		}
		sb = sb.deleteCharAt(sb.length()-1);
		
		return sb.toString();
	}

	/**
	 * Expand the original definition of an NSRecord to specified levels
	 * without keeping any references.
	 * 
	 * @param record
	 *            the NSRecord to be expanded 
	 * @param level
	 *            the number of levels required
	 * @return the expanded NSRecord 
	 */
	public static NSRecord constructConcreteRecord(NSRecord record, int level, InteractionMetadata metadata) {
		// No mappings and allowRef false, so every reference is expanded up to the given level.
		return constructConcreteRecord (record, new HashMap<NSName, Integer>(),true, level, null, false, new Stack<String>());
	}


	/**
	 * Gets the NS record according to ns name and whether a concrete record or
	 * user may have the original reference kept in it.
	 * 
	 * @param name                   ns name of the record being looked for the
	 *                               original record in server service node.
	 * @return the ns record represented by the given name.
	 */
	public static NSRecord getRecord(NSName name, InteractionMetadata metadata) {
		boolean keepReferenceInSignature = isNSReferenceAllowedInSignature(metadata);
		return getRecord(name, !keepReferenceInSignature, metadata);
	}

	/**
	 * Apply field's default value from its mappings configured.
	 * 
	 * @param targetField
	 *            current field to apply default value for.
	 * @param model
	 *            mappings model to extract the default value from
	 * @param metadata
	 *            interaction metadata of this service node for getting lookup
	 *            information, if needed.
	 */
	private static void applyFieldHints(NSField targetField, MappingsModel model, InteractionMetadata metadata) {
		// A LOOKUP mapping only sets hints, with no default value and no fixing. Any other mapping
		// sets a default and propagates the fixed flag upward.
		if ("LOOKUP".equals(model.getSourceMapType())) {
			setLookup(targetField, metadata.getLookupModel(model.getValue()));
		} else {
			targetField.setDefaultValue(model.getValue());
			markFixedField(targetField, model.isFixed(), true);
		}
	}

	/**
	 * Sets lookup properties to the NSField.
	 *
	 * @param targetField
	 *            current field to be set with lookup values
	 * @param lookupModel
	 *            lookup configured in the field
	 */
	private static void setLookup(NSField targetField, LookupModel lookupModel) {
		// Existing hints are reused. Only the lookup entry is updated; its name is overwritten and
		// its dependencies are rebuilt on every call, while other hint keys stay as they are.
		Values hints = (targetField.getHints() == null || targetField.getHints().isEmpty()) ? new Values() : targetField.getHints();
		IData lookupHint = (IData) hints.get(KEY_NSF_HINTS_LOOKUP);
		if (lookupHint == null) {
			lookupHint = IDataFactory.create();
		}
		ValuesEmulator.put(lookupHint, "name", lookupModel.getLookupName());
		Map<String, LookupModel.ArgTypeModel> argumentMap = lookupModel.getArgumentMap();
		IData dependenciesIData = IDataFactory.create();
		for (Map.Entry<String, LookupModel.ArgTypeModel> argument : argumentMap.entrySet()) {
			ValuesEmulator.put(dependenciesIData, argument.getKey(),
					getDependencyValue(argument, lookupModel.getSourceType()));
		}
		ValuesEmulator.put(lookupHint, "dependencies", dependenciesIData);
		hints.setValue(KEY_NSF_HINTS_LOOKUP, lookupHint);
		targetField.setHints(hints);
	}

	/**
	 * Apply field hints to the NSFields present in the inputRecord or
	 * outputRecord according to their paths configured in mappings. This method
	 * attempts to resolve the fields paths given in the mappings to the actual
	 * node in the NSRecord signature. This uses {@code mappings} and
	 * {@code metadata's lookups list} to apply default values or lookups to the
	 * fields present in that mapping in the {@code inputRecord/outputRecord}.
	 * 
	 * @param bodyRecord
	 *            {@link NSRecord} representing body, and this method attempt to
	 *            resolve mappings and lookups to each of fields inside it.
	 * @param mappings
	 *            list of mappings with default values and lookups
	 * @param metadata
	 *            interaction metadata of this service node for getting lookup
	 *            information, if needed.
	 */
	public static void applyFieldHints(NSField bodyRecord, List<MappingsModel> mappings, InteractionMetadata metadata) {
		if (mappings == null || bodyRecord instanceof NSRecordRef) {
			return;
		}
		for (MappingsModel model : mappings) {
			// For a record body, mapping names are parsed as wmPaths and resolved inside it. For a
			// plain field, only an exact name match applies.
			if (bodyRecord instanceof NSRecord) {
				MapWmPathInfo sourcePathInfo = MapWmPathInfo.create(model.getName());
				WmPathItem[] newSourcePathItems = sourcePathInfo.getPathItems();
				NSField targetField = get((NSRecord)bodyRecord, newSourcePathItems);
				if (targetField != null) {
					applyFieldHints(targetField, model, metadata);
				}
			} else if (bodyRecord.getName().equals(model.getName())) {
				applyFieldHints(bodyRecord, model, metadata);
			}
		}
	}
	
	/**
	 * Resolves the field addressed by the given path items inside the record,
	 * checking name, type and dimensions at each level.
	 */
	private static NSField get(NSRecord record, WmPathItem[] pathInfo) {
		if (record == null || pathInfo == null || pathInfo.length == 0) {
			return null;
		}
		// Every item except the last must match a record by name, type and dimensions. A match on
		// a non-record ends the lookup with null.
		for (int i = 0, len = pathInfo.length - 1; i < len; i++) {
			NSField[] fields = record.getFields();
			com.wm.lang.ns.NSRecord next = null;
			for (int j = 0; j < fields.length; j++) {
				NSField field = fields[j];
				if (field.getName().equals(pathInfo[i].getName())
						&& NSRecordWmPathProcessor.typeCheck(field, pathInfo[i])
						&& NSRecordWmPathProcessor.dimCheck(field, pathInfo[i])) {
					if (field instanceof com.wm.lang.ns.NSRecord) {
						next = (com.wm.lang.ns.NSRecord) field;
						break;
					} else {
						return null;
					}
				}
			}
			if (next == null) {
				return null;
			}
			record = next;
		}

		// The last item may resolve to any field kind, but type and dimensions must still match.
		return get(record, pathInfo[pathInfo.length - 1], true);
	}

	// just takes the last path item with self type and dims
	private static NSField get(com.wm.lang.ns.NSRecord record,
			WmPathItem wmPathItem, boolean checkTypeAndDim) {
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
	
	private static final String KEY_NSF_HINTS_LOOKUP = "lookup";
	
	/**
	 * Builds a dependency reference per argument type. For path "id": HEADER gives
	 * "/requestHeaders/id". PARAMETER gives "/parameters/id", or "/$parameters/id" for SOAP
	 * sources. XPATH gives "/requestBody/id", IDATA gives "${id}", and LITERAL gives "id". Any
	 * other type gives "".
	 */
	private static String getDependencyValue(Map.Entry<String, LookupModel.ArgTypeModel> argument, MappingsModel.SOURCE sourceType) {
		String pathSeparator = "/";
		StringBuffer dependencyValue = new StringBuffer();
		LookupModel.ArgTypeModel argumentValue = argument.getValue();
		String argumentPath = argumentValue.getPath();
		switch (argumentValue.getType()) {
			case HEADER:
				dependencyValue.append(pathSeparator).append("requestHeaders").append(pathSeparator).append(argumentPath);
				break;
			case PARAMETER:
				String parameterPrefix = (MappingsModel.SOURCE.SOAP.equals(sourceType)) ? "$parameters" : "parameters";
				dependencyValue.append(pathSeparator).append(parameterPrefix).append(pathSeparator).append(argumentPath);
				break;
			case XPATH:
				dependencyValue.append(pathSeparator).append("requestBody").append(pathSeparator).append(argumentPath);
				break;
			case IDATA:
				dependencyValue.append("${").append(argumentPath).append("}");
				break;
			case LITERAL:
				dependencyValue.append(argumentPath);
				break;
			default:
				break;
		}
		return dependencyValue.toString();
	}

	/**
	 * Apply field hints to the NSFields present in the parameter node. This
	 * method attempts to resolve the fields paths given in the metadata's lookups list
	 * to apply lookups to the fields present in that mapping in the parameter node.
	 *
	 * @param field
	 *            des NSField where the lookups and default values has to apply.
     * @param parameter
     *            Custom parameter for which values has to get applied
	 * @param metadata
	 *            interaction metadata of this service node for getting lookup
	 *            information, if needed.
	 */
	public static void applyFieldHints(NSField field, CustomParameter parameter, InteractionMetadata metadata) {
		LookupModel lookupModel = metadata.getLookupModel(parameter.getName(), LookupModel.TargetType.PARAMETER);
		if(lookupModel != null){
			setLookup(field, lookupModel);

			//Parameters only with lookups must not be fixed
			markFixedField(field, false,false);
		}

		//Parameters with default values might be fixed if flagged
		markFixedField(field, parameter.isFixed(),false);
	}

	public static final void updateSignature(String bodyDocType, NSRecord body, BusinessObject businessObject ,List<IData> abstractDefinitions, String abstractContext,List<MappingsModel> mappings, InteractionMetadata metadata) throws Exception {
		if(body == null){
			return;
		}
		
		if(abstractDefinitions != null){

			DefinitionInfo defInfo = null;
			// Only abstract definitions with lookupType "businessObject" count. The path is stored
			// on the business object even when the context does not match. The first definition
			// whose context matches, ignoring case, wins.
			for(IData abstractDefinition:abstractDefinitions){
				IDataCursor cursor = abstractDefinition.getCursor();
				String lookupType = IDataUtil.getString(cursor, "lookupType");
				if(!"businessObject".equalsIgnoreCase(lookupType)){
					cursor.destroy();
					continue;
				}
				String path = IDataUtil.getString(cursor, "path");
				if(path != null && !path.isEmpty() && businessObject != null){
					businessObject.setBusinessObjectPath(path);
				}
				String[] abstractDocTypeNamespace = IDataUtil.getStringArray(cursor, "type");
				String context = IDataUtil.getString(cursor, "context");
				cursor.destroy();
				if(context.equalsIgnoreCase(abstractContext)){
					defInfo = new DefinitionInfo(path, abstractDocTypeNamespace, context);
					break;
				}
			}
			if(defInfo != null && businessObject != null){
				NSRecord workingRecord = getUpdatedRecord(bodyDocType, businessObject, defInfo , body.getNamespace(), metadata);
				if(workingRecord != null && workingRecord.getFieldCount() > 0){
					//Sets type on target data things. Take from BO
					NSField workingRecordAsField = NSRecordWmPathProcessor.get(workingRecord, defInfo.getPath());
					if(workingRecordAsField != null){
						// The body is updated in place by field name, so references held to the
						// body stay valid.
						updateBody(body, workingRecordAsField);
					}
				}
			}

		}
		//Updating values got from mappings in signature.
		applyFieldHints(body, mappings, metadata);
	}

	private static final NSRecord getUpdatedRecord(String templateDoctype, BusinessObject businessObject, DefinitionInfo defInfo,
			com.wm.lang.ns.Namespace namespace, InteractionMetadata metadata) throws Exception {
		NSRecord templateRecord = (NSRecord) namespace.getNode(NSName.create(templateDoctype));
		NSRecord cleanRecord = constructConcreteRecord(templateRecord, getNestedDocumentLevel(metadata), metadata.getXPathMappingModels(null,null), isAllowNSReferenceInSignature(metadata));
		MapWmPathInfo sourcePathInfo = MapWmPathInfo.create(defInfo.getPath());
		WmPathItem[] newSourcePathItems = sourcePathInfo.getPathItems();
		NSField replaceField = get(cleanRecord, newSourcePathItems);
		IData[] fieldRecords = prepareBOFields(businessObject);
		// If the path does not resolve to a record, or the business object has no parameters, the
		// expanded template is returned without business object fields.
		if (replaceField == null || !(replaceField instanceof NSRecord) || fieldRecords == null
				|| fieldRecords.length <= 0) {
			return cleanRecord;
		}
		NSRecord record = (NSRecord) replaceField;
		NSField[] existingFields = record.getFields();
		Name xmlNamespace = null;
		String fieldPrefix = "";
		// The first existing field supplies the XML namespace and prefix for the new fields. The
		// loop stops at the first "*any", which is removed so the business object fields take its
		// place.
		for (int i = 0; i < existingFields.length; i++) {
			if (i == 0) {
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
		appendFieldsToRecord(record, fieldRecords, namespace, xmlNamespace, fieldPrefix);
		return cleanRecord;
	}
	private static boolean isAllowNSReferenceInSignature(InteractionMetadata metadata) {
		boolean allowNSReference = false;
		if(metadata != null && metadata.getConfiguration() != null){
			allowNSReference = metadata.getConfiguration().isAllowNSReferenceInSignature();
		}
		return allowNSReference;
	}

	/**
	 * Creates a prepared IData list from a BO instance.
	 * @param bo one time instance of business object with populated native values in parameters.
	 * @return a IData array of newly created instances with default values and other required hints.
	 */
	private static IData[] prepareBOFields(BusinessObject bo) {
		IData[] fieldRecords = new IData[0];
		if(bo != null){
			List<BusinessParameterData> parameters = bo.getParameters();
			if(parameters != null){
				fieldRecords = new IData[parameters.size()];
				for (int i=0;i<fieldRecords.length;i++) {
					fieldRecords[i] = parameters.get(i).getIData();
				}
			}
		}
		return fieldRecords;
	}

	private static String extractPrefix(String fieldName) {
		// For example, "ns1:Name" gives "ns1:". A name without a colon, or one starting with a
		// colon, gives "".
		int index = fieldName.indexOf(":");
		return index > 0 ? fieldName.substring(0, index + 1) : "";
	}

	public static void appendFieldsToRecord(NSRecord record, IData[] fieldRecords, com.wm.lang.ns.Namespace namespace){
		appendFieldsToRecord(record, fieldRecords, namespace, null, "");
	}

	/**
	 * Appends defined list of fields to a given record.
	 * @param record record for the fields to get appended.
	 * @param fieldRecords an array of Business Object instances.
	 * @param namespace namespace for creating new instance of NSField
	 * @param xmlNamespace namespace for newly created instance of NSField to share with other fields.
	 * @param fieldPrefix prefix for the fields to associate with other fields.
	 */
	private static void appendFieldsToRecord(NSRecord record, IData[] fieldRecords, com.wm.lang.ns.Namespace namespace, Name xmlNamespace, String fieldPrefix) {
		// fieldName must be present in each entry. Once an entry sets xmlNamespace, that namespace
		// carries to the later siblings and nested fields handled by this call.
		for (int i = 0 ; i < fieldRecords.length; i++) {
			String fieldName = ValuesEmulator.getString(fieldRecords[i], "fieldName");
			int fieldDimension = ValuesEmulator.getInt(fieldRecords[i], "fieldDimension", 0);
			String ns = ValuesEmulator.getString(fieldRecords[i], "xmlNamespace");
			if(ns != null && !ns.isEmpty()){
				xmlNamespace = Name.create(ns);
			}
			// The shared prefix is added only to unqualified names. Attributes ("@..."),
			// "*doctype" and "*body" keep their names. For example, prefix "ns1:" and "Id" give
			// "ns1:Id".
			if (fieldName.indexOf(":") < 0 && !fieldName.startsWith("@") && !fieldName.equals("*doctype") && !fieldName.equals("*body")) {
				fieldName = fieldPrefix + fieldName;
			}
			NSField field = null;
			String wrapperType = ValuesEmulator.getString(fieldRecords[i], "wrapperType");
			String soapType = ValuesEmulator.getString(fieldRecords[i], "soapType");
			IData[] nestedRecords = (IData[])ValuesEmulator.get(fieldRecords[i], "recordList");
			// An entry becomes a record when it has a recordList or soapType "record". Otherwise
			// it is an object field when a known wrapper type is given, else a string field.
			if (nestedRecords == null && !"record".equalsIgnoreCase(soapType)) {
				
				if(wrapperType != null && !wrapperType.equals(WrapperType.UNKNOWN.getType())) {
					field = new NSField(namespace, fieldName, NSField.FIELD_OBJECT, fieldDimension);
				} else {
					field = new NSField(namespace, fieldName, NSField.FIELD_STRING, fieldDimension);
				}
			} else {				
				field = new NSRecord(namespace, fieldName, fieldDimension);
				if (nestedRecords != null && nestedRecords.length > 0) {
					appendFieldsToRecord((NSRecord)field, nestedRecords, namespace, xmlNamespace, fieldPrefix);
				}
			}
			if(xmlNamespace != null){
				field.setXmlNamespace(xmlNamespace);
			}
			
			updateNSFieldProperties(field, fieldRecords[i]);
			record.addField(field);
		}
	}
	
	private static void updateNSFieldProperties(NSField field , IData fieldRecord){
		String fieldLabel = ValuesEmulator.getString(fieldRecord, "fieldLabel");
		if(fieldLabel != null) {
			field.setComment(fieldLabel);
		}
		
		// Fields are optional unless isRequired is "true", and nillable only when isNillable is
		// "true".
		String isRequired = ValuesEmulator.getString(fieldRecord, "isRequired");
		if(isRequired != null && isRequired.equalsIgnoreCase("true")) {
			field.setOptional(false);
		} else {
			field.setOptional(true);
		}
		String isNillable = ValuesEmulator.getString(fieldRecord, "isNillable");
		if(isNillable != null && isNillable.equalsIgnoreCase("true")) {
			field.setNillable(true);
		} else {
			field.setNillable(false);
		}
		
		String[] picklist = ValuesEmulator.getStringArray(fieldRecord, "picklist");
		// A picklist replaces all hints with a new one holding only field_usereditable.
		if(picklist != null) {
			field.setStringOptions(picklist);
			IData hint = IDataFactory.create();
			ValuesEmulator.put(hint, "field_usereditable", "true");
			field.setHints(hint);
		}
		String soapType = ValuesEmulator.getString(fieldRecord, "soapType");
		if(soapType != null) {
			// The type prefix is stripped, so "xsd:dateTime" becomes "dateTime". A content type is
			// set only when the W3C datatypes schema knows the name.
			int indexOf = soapType.indexOf(":");
			if(indexOf > 0) {
				soapType =  soapType.substring(indexOf + 1);
			}
			
			NSSchema schema =  (NSSchema)(field.getNamespace().getNode(NSName.create("pub.schema.w3c:datatypes")));
	        if (schema.containsSimpleType(soapType)) {
	        	SimpleType st = SimpleTypeUtil.create(field.getNamespace(), soapType);
	            field.setContentType(st);
	        }
		}
		String wrapperType = ValuesEmulator.getString(fieldRecord, "wrapperType");
		setWrapperTypeInField(field, wrapperType);		
		if(field != null && field instanceof NSRecord) {
			NSRecord childAsRecord = (NSRecord) field;
			boolean allowUnspecifiedFields = ValuesEmulator.getBoolean(fieldRecord, "allowUnspecifiedFields");
			childAsRecord.setClosed(!allowUnspecifiedFields);
		}
	}

	private static void setWrapperTypeInField(NSField field, String wrapperType) {
		if(StringUtils.isEmpty(wrapperType)) {
			return;
		}
		// Only object and string fields take a wrapper code; records are left unchanged.
		int fieldType = field.getType();
		if(fieldType == NSField.FIELD_OBJECT) {
			int code = WrapperType.getCode(wrapperType);
			field.setType(NSField.FIELD_OBJECT);
			field.setJavaWrapperType(code);
		}
		if(fieldType == NSField.FIELD_STRING) {
			int code = WrapperType.getCode(wrapperType);
			field.setType(NSField.FIELD_STRING);
			field.setJavaWrapperType(code);
		}
	}
	private static void updateBody(NSRecord body, NSField workingRecordAsField) {
		NSField[] bodyFields = body.getFields();
		// The search is depth-first by name only; the first match within a record ends the loop at
		// that level.
		for (NSField field : bodyFields) {
        	if (field.getName().equals(workingRecordAsField.getName())) {
        		int index = body.indexOfField(field);
        		body.removeField(index);
        		body.insertFieldAt(workingRecordAsField, index);
        		break;
        	} else if (field instanceof NSRecord) {
        		updateBody((NSRecord) field, workingRecordAsField);
        	}
		}
	}

	public static void addFault(NSRecord parentNode, List<String> faultDocTypes, String faultType, InteractionMetadata metadata) {
		if(parentNode == null){
			return;
		}
		// An existing fault record is emptied and reused, so it keeps its place. A new one is
		// added as optional.
		NSRecord faultField = (NSRecord)parentNode.getFieldByName(faultType);
		if(faultField == null){
			faultField = (NSRecord) parentNode.addField(faultType, NSField.FIELD_RECORD, 0);
			faultField.setOptional(true);
		} else {
			faultField.removeAllFields();
		}
		NSRecord soapFaultTemplate = getRecord(NSName.create("wm.cloudstreams.service.soap.docs:SOAPFault"), metadata);
		if(soapFaultTemplate == null){
			return;
		}

		NSRecord soapFault = (NSRecord) soapFaultTemplate.deepClone();
		NSField[] fields = soapFault.getFields();
		if(fields != null){
			// Every copied fault field is made optional, since a response carries either no fault
			// or just one of them.
			for (NSField nsField : fields) {
				nsField.setOptional(true);
				faultField.addField(nsField);
			}
		}


		NSRecord detailRecord = (NSRecord) NSRecordWmPathProcessor.get(soapFault, "detail");
		
		if(faultDocTypes != null){
			// Fault doc type fields are appended under "detail" of the cloned SOAPFault, all
			// optional.
			for (String fault : faultDocTypes) {
				NSRecord faultDocTemplate = getRecord(NSName.create(fault), metadata);
				if(faultDocTemplate != null){
					NSRecord faultDoc = (NSRecord) faultDocTemplate.deepClone();
					fields = faultDoc.getFields();
					if(fields != null){
						for (NSField nsField : fields) {
							nsField.setOptional(true);
							detailRecord.addField(nsField);
						}
					}
				}
			}
		}
	}

	public static void addFixedFields(NSRecord parent){
		if(parent == null){
			return;
		}
		NSField connectionField = parent.getFieldByName("$connectionAlias");
		// "$connectionAlias" is added only once and is optional, so repeated calls do not
		// duplicate it.
		if(connectionField == null){
			NSField connectionAliasField = parent.addField("$connectionAlias", NSField.FIELD_STRING, 0);
			connectionAliasField.setOptional(true);
		}
	}
	
	/**
	 * Gets all headers associated with interaction metadata based on the type {@code context} of interaction.
	 * @param context type of interactoin, in or out.
	 * @param interactionMetadata metadata of interaction.
	 * @return array of {@link CustomHeader} applicable to given {@code interactionMetadata} based on {@code context}.
	 */
	public static CustomHeader[] getContextHeadersFromMetaData(MappingsModel.CONTEXT context, InteractionMetadata interactionMetadata) {
		// IN selects input headers; any other context selects output headers.
		Collection<CustomHeader> metaDataHeaders = (context == MappingsModel.CONTEXT.IN) ? interactionMetadata.getInputHeaders() : interactionMetadata.getOutputHeaders();
		List<CustomHeader> headerList = metaDataHeaders.stream().collect(Collectors.toList());
		return headerList.toArray(new CustomHeader[headerList.size()]);
	}
	
	/**
	 * Gets all parameters associated with given interaction metadata.
	 * @param interactionMetadata metadata of interaction.
	 * @return array of {@link CustomParameter} applicable to given {@code interactionMetadata}.
	 */
	public static CustomParameter[] getParametersFromMetaData(InteractionMetadata interactionMetadata) {
		if(interactionMetadata instanceof AbstractInteractionMetadata) {
			List<CustomParameter> params = ((AbstractInteractionMetadata) interactionMetadata).getParameters();
			return params.toArray(new CustomParameter[params.size()]);
		}
		// Metadata that is not an AbstractInteractionMetadata has no parameter list, so the result
		// is null, not an empty array.
		return null;
	}

	public static NSRecord constructConcreteRecord(NSRecord record, InteractionMetadata metadata) {
		// One level of expansion, whatever the configuration says.
		return constructConcreteRecord (record, 1, metadata);
	}

	/**
	 * Adds a header root container, if not already present in given parent, and adds a custom header node for each element header.
	 * @param parentNode parent record to add new node
	 * @param inputHeaders array of custom headers, which needs to be added as children
	 * @param headerRootName root name for header root container.
	 * @return the created header root container added inside {@code parentNode}.
	 */
	public static NSRecord addHeader(NSRecord parentNode,
			CustomHeader[] inputHeaders, String headerRootName, List<MappingsModel> mappings) {
		// With no headers, no root container is created and null is returned. An existing root is
		// cleared and refilled, and inactive headers are skipped.
		if(parentNode == null || inputHeaders == null || inputHeaders.length == 0){
			return null;
		}
		NSRecord headersRoot = (NSRecord)parentNode.getFieldByName(headerRootName);
		if(headersRoot == null){
			headersRoot = (NSRecord)parentNode.addField(headerRootName, NSField.FIELD_RECORD, 0);
		} else {
			headersRoot.removeAllFields();
		}
		for (CustomHeader headerModel : inputHeaders) {
			String nsName = headerModel.getNsName();
			if(!headerModel.isActive()){
				continue;
			}
			NSField headerRecord = prepareHeaderField(headersRoot, headerModel, nsName);
			applyFieldHints(headerRecord, headerModel);
		}
		return headersRoot;
	}

	/**
	 * Adds an {@link NSField} as a child in given {@code headerRoot} using header properties in {@code headerModel}.
	 * @param headersRoot node to which the header element needs to get added.
	 * @param headerModel custom header object, which needs to be added as a field.
	 * @param nsName name of header element to be added as child in NSField.
	 * @return newly created instance of {@link NSField} as a child in {@code headersRoot}.
	 */
	public static NSField prepareHeaderField(NSRecord headersRoot, CustomHeader headerModel,
			String nsName) {
		// Every header is added as a single string field, optional unless mandatory.
		NSField headerRecord = headersRoot.addField(nsName, NSField.FIELD_STRING, 0);
		headerRecord.setOptional(!headerModel.isMandatory());
		return headerRecord;
	}

	/**
	 * Adds a parameter root container and adds parameter elements under it.
	 * @param input record to which the parameters need to be added.
	 * @param paramFieldName name for root parameter field
	 * @param parameters array of custom parameters which needs to be added as children
	 * @param metadata metadata of interaction, to resolve for parameter lookups.
	 */
	public static void addParameters(NSRecord input, String paramFieldName, CustomParameter[] parameters, InteractionMetadata metadata) {
		if(input == null || parameters == null || parameters.length == 0){
			return;
		}
		NSRecord parametersRoot = (NSRecord)input.getFieldByName(paramFieldName);
		if(parametersRoot == null){
			parametersRoot = (NSRecord)input.addField(paramFieldName, NSField.FIELD_RECORD, 0);
		} else {
			//remove previous fields
			parametersRoot.removeAllFields();
		}
		
		for (CustomParameter parameter : parameters) {
			if(!parameter.isActive()) {
				continue;
			}
			NSField paramField = null;
			// For a Record parameter, only the first field of the referenced doc type is added.
			if(parameter.getDataType() != null && parameter.getDataType().equals("Record") && parameter.getDocumentRef() != null) {
				NSRecord documentRecord = getRecord(NSName.create(parameter.getDocumentRef()), metadata);
				if(documentRecord != null) {
					NSField[] fields = documentRecord.getFields();
					if(fields != null && fields.length > 0) {
						paramField = parametersRoot.addField((NSField) fields[0].clone());
					}
									
				}
			} else {
				paramField = parametersRoot.addField(parameter.getName(), NSField.FIELD_STRING, 0);
			}
			if(paramField != null) {
				paramField.setOptional(!parameter.isRequired());
				paramField.setDefaultValue(parameter.getDefaultValue());
				applyFieldHints(paramField, parameter, metadata);
			}

		}
		
		// The parameters root is optional only when every added parameter is optional, and also
		// when none was added.
		boolean rootOptional = true;
		NSField[] fields = parametersRoot.getFields();
		if(fields != null && fields.length > 0) {
			for (NSField field : fields) {
				if(field != null && !field.isOptional()) {
					rootOptional = false;
					break;
				}
			}
		}
		parametersRoot.setOptional(rootOptional);
	}

	public static void handleCustomSignature(InteractionMetadata metadata, NSRecord serviceInputRec,
			NSRecord serviceOutputRec, CloudstreamServiceNode node, String requestParsingType, String responseSerializationType) {
		try {
			// An interaction handler takes precedence; body transformers are used only when no
			// handler type is set.
			if (isInteractionHandlerAvailable(metadata)) {
				updateSignatureUsingInteractionHandler(metadata, serviceInputRec, serviceOutputRec,
						metadata.getInteractionModelHandler(), node, requestParsingType, responseSerializationType);
			} else if (isBodyTransformerAvailable(metadata)) {
				updateSignatureUsingBodyTransformer(metadata, serviceInputRec, serviceOutputRec, node);
			}
		} catch (Exception exe) {
			throw exe;
		}

	}

	public static void updateSignatureUsingInteractionHandler(InteractionMetadata metadata, NSRecord serviceInputRec,
			NSRecord serviceOutputRec, InteractionModelHandler customHandler, CloudstreamServiceNode node, String requestParsingType, String responseSerializationType) {
		ServiceNodeModel serviceNodeModel = node.getServiceNodeModel();
		// The expanded native signatures are stored before the handler services rewrite the input
		// and output records.
		serviceNodeModel.setNativeInputSignature(createConcreteRecord(serviceInputRec, metadata).getAsData());
		serviceNodeModel.setNativeOutputSignature(createConcreteRecord(serviceOutputRec, metadata).getAsData());

		IData customHandlerInput = customHandler.getAsIData();
		IData pipelineInput = IDataFactory.create();
		IDataCursor cursor = pipelineInput.getCursor();
		IDataUtil.put(cursor, "InteractionHandler", customHandlerInput);
		IDataUtil.put(cursor, "connectorID", serviceNodeModel.getConnectorID());
		HandlersUserOptions customUserOptions = null;
		// REST nodes get RESTUserOptions with the request builder and response formatter types;
		// other nodes get plain handler options.
		if(node.getServiceType().getSubtype().equals("REST")){
			RESTServiceNodeModel restModel = (RESTServiceNodeModel) serviceNodeModel;
			customUserOptions = new RESTUserOptions();
			((RESTUserOptions)customUserOptions).setRequestBuilderType(requestParsingType);
			((RESTUserOptions)customUserOptions).setResponseMsgFormatterType(responseSerializationType);

		} else {
			customUserOptions = new HandlersUserOptions();
		}

		if (metadata.getConfiguration().isNestedBOList()) {
			customUserOptions.setBusinessObjectNavigation(serviceNodeModel.getBusinessObjectNavigation());
		}
		if ("COMPLEX".equalsIgnoreCase(metadata.getType())) {
			customUserOptions.setBusinessObject(serviceNodeModel.getBusinessObject());
		} else if ("DYNAMIC".equalsIgnoreCase(metadata.getType())) {
			if (metadata.getConfiguration().isAllowMultipleInteractions()) {
				customUserOptions.setMultiInteraction(serviceNodeModel.getMultiInteraction());
			} else {
				customUserOptions.setMultiBusinessObject(serviceNodeModel.getMultiBusinessObject());
			}
		}
		customUserOptions.setInteractionStyle(serviceNodeModel.getInteractionStyle());
		customUserOptions.setInputHeaders(serviceNodeModel.getCustomInputHeaders());
		customUserOptions.setInputTypes(serviceNodeModel.getCustomInputDocTypes());
		customUserOptions.setOutputHeaders(serviceNodeModel.getCustomOutputHeaders());
		customUserOptions.setOutputTypes(serviceNodeModel.getCustomOutputDocTypes());
		customUserOptions.setParameters(serviceNodeModel.getCustomParameters());
		customUserOptions.setConnectionGroups(serviceNodeModel.getConnectionGroups());

		InteractionContext iContext = new InteractionContext(metadata, customUserOptions, node.getNSName().toString(), serviceNodeModel.getConnectorID(), null);
		String connectionAlias = serviceNodeModel.getDefaultConnectionName();
		iContext.setConnectionAliasName(connectionAlias);
		iContext.setOptions(customUserOptions);
		IDataUtil.put(cursor, "InteractionContext", iContext.getIData());
		IData inputPipelineValues = null;
		IData outputPipelineValues = null;
		String processingType = "OutputOnly";

		IData processingTypeValues = null;
		try {
			processingTypeValues = Service
					.doInvoke(NSName.create("wm.cloudstreams.service.handlers:getSignatureHandlingType"), pipelineInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The handler service decides which sides are rebuilt: "InputOnly", "OutputOnly" or
		// "Both", ignoring case. Input is handled before output.
		processingType = ValuesEmulator.getString(processingTypeValues, "SignatureHandlingType");
		try {
			if ("InputOnly".equalsIgnoreCase(processingType)|| "Both".equalsIgnoreCase(processingType)) {
				inputPipelineValues = Service
						.doInvoke(NSName.create("wm.cloudstreams.service.handlers:getInteractionHandlerInput"), pipelineInput);
				prepareInput(metadata, serviceInputRec, inputPipelineValues, node);
			}
			if ("OutputOnly".equalsIgnoreCase(processingType) || "Both".equalsIgnoreCase(processingType)) {
				outputPipelineValues = Service
						.doInvoke(NSName.create("wm.cloudstreams.service.handlers:getInteractionHandlerOutput"), pipelineInput);
				prepareOutput(metadata, serviceOutputRec, outputPipelineValues, node);
			}
		} catch (Exception exe) {
			// Errors are rethrown with message 0100.0003, the node's full name and, for
			// NSRuntimeException, the underlying service error message.
			String actualErrorMessage = null;
			if(exe instanceof NSRuntimeException){
				actualErrorMessage = ((NSRuntimeException) exe).se.getLocalizedMessage();
			}
			String errorMessage = Messages.getString("0100.0003");
			errorMessage = MessageFormat.format(errorMessage,node.getNSName().getFullName() ,actualErrorMessage);
			throw new RuntimeException(errorMessage);
		}

		cursor.destroy();
	}

	private static boolean isInteractionHandlerAvailable(InteractionMetadata metadata) {
		if (metadata != null) {
			InteractionModelHandler customHandler = metadata.getInteractionModelHandler();
			if (customHandler != null && customHandler.getType() != null && !customHandler.getType().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isBodyTransformerAvailable(InteractionMetadata metadata) {
		if (metadata != null) {
			String inputBodyTransformerService = metadata.getConfiguration().getInputBodyTransformer();
			String outputBodyTransformerService = metadata.getConfiguration().getOutputBodyTransformer();
			// A non-blank input or output transformer is enough; each side is handled only when
			// its own service is set.
			if (!StringUtil.isNullEmptyOrBlankString(inputBodyTransformerService)
					|| !StringUtil.isNullEmptyOrBlankString(outputBodyTransformerService)) {
				return true;
			}
		}
		return false;
	}
	
	private static void updateSignatureUsingBodyTransformer(InteractionMetadata metadata, NSRecord serviceInputRec,
			NSRecord serviceOutputRec, CloudstreamServiceNode serviceNode) {
		String inputBodyTransformerService = metadata.getConfiguration().getInputBodyTransformer();
		String outputBodyTransformerService = metadata.getConfiguration().getOutputBodyTransformer();
		
		
		try {
			// Update the service input signature
			if (!StringUtil.isNullEmptyOrBlankString(inputBodyTransformerService)) {
				NSService transformerServiceNode = getTransformerServiceNode(inputBodyTransformerService, serviceNode);
				serviceNode.getServiceNodeModel()
						.setNativeInputSignature(createConcreteRecord(serviceInputRec, metadata).getAsData());
				updateCustomSignatureBody(transformerServiceNode, serviceInputRec, "requestBody", serviceNode, metadata);
			}
			if (!StringUtil.isNullEmptyOrBlankString(outputBodyTransformerService)) {
				NSService transformerServiceNode = getTransformerServiceNode(outputBodyTransformerService, serviceNode);
				serviceNode.getServiceNodeModel()
						.setNativeOutputSignature(createConcreteRecord(serviceOutputRec, metadata).getAsData());
				updateCustomSignatureBody(transformerServiceNode, serviceOutputRec, "responseBody", serviceNode,
						metadata);
			}
		} catch (ServiceException e) {
			String errorMessage = Messages.getString("0100.0003");
			errorMessage = MessageFormat.format(errorMessage, serviceNode.getNSName().getFullName(), e.getLocalizedMessage());
			throw new RuntimeException(errorMessage);
		}
	}

	private static NSService getTransformerServiceNode(String transformerServiceName, CloudstreamServiceNode serviceNode)
			throws ServiceException {
		
		Namespace serverNS = null;
		serverNS = Namespace.current();
		NSService transformerServiceNode = (NSService) serverNS.getNode(NSName.create(transformerServiceName));
		if (transformerServiceNode == null) {
			String errorMessage = Messages.getString("0100.0002");
			errorMessage = MessageFormat.format(errorMessage, transformerServiceName, serviceNode.getNSName().getFullName());
			throw new RuntimeException(errorMessage);
		}
		// The transformer must have "Input" in its input signature and "Output" in its output
		// signature. The body is taken from those fields.
		if (NSRecordWmPathProcessor.get(transformerServiceNode.getSignature().getInput(), "Input") == null
				|| NSRecordWmPathProcessor.get(transformerServiceNode.getSignature().getOutput(), "Output") == null) {
			String errorMessage = Messages.getString("0100.0004");
			errorMessage = MessageFormat.format(errorMessage, transformerServiceNode.getNSName().getFullName(), serviceNode.getNSName().getFullName());
			throw new RuntimeException(errorMessage);
		}
		return transformerServiceNode;
	}

	private static void updateCustomSignatureBody(NSService transformerServiceNode, NSRecord serviceInputOrOutputRec,
			String context, CloudstreamServiceNode serviceNode, InteractionMetadata metadata) {
		NSRecord transformerServiceRecord = null;
		if (context.equalsIgnoreCase("requestBody")) {
			transformerServiceRecord = transformerServiceNode.getSignature().getInput();
		} else {
			transformerServiceRecord = transformerServiceNode.getSignature().getOutput();
		}
		
		NSField transformerServiceBodyNSField = NSRecordWmPathProcessor.get(transformerServiceRecord,
				context.equalsIgnoreCase("requestBody") ? "Input" : "Output");
		if (!(transformerServiceBodyNSField instanceof NSRecord)) {
			String errorMessage = Messages.getString("0100.0005");
			errorMessage = MessageFormat.format(errorMessage, transformerServiceNode.getNSName().getFullName(), serviceNode.getNSName().getFullName());
			throw new RuntimeException(errorMessage);
		}

		NSRecord transformerServiceBodyNSRecord = createConcreteRecord((NSRecord) transformerServiceBodyNSField, metadata);
		// A "*businessObject" placeholder in the transformer body is replaced by the node's
		// business object record when one is set.
		if (serviceNode.getServiceNodeModel().getBusinessObject() != null) {
			TransformerUtil.searchAndReplaceRecord(transformerServiceBodyNSRecord,
					serviceNode.getServiceNodeModel().getBusinessObject().getAsNSRecord(serviceNode.getNamespace()), "*businessObject");
		}
		String signPrefixName = context.equalsIgnoreCase("requestBody") ? serviceNode.getInputSignatureName()
				 : serviceNode.getOutputSignatureName();
		
		 // The path "<signature name>/requestBody" or ".../responseBody" must exist in the node
		 // signature; its fields are replaced by the transformer body fields.
		 NSRecord requestOrResponseBody = (NSRecord) NSRecordWmPathProcessor.get(serviceInputOrOutputRec,
				signPrefixName + "/" + context);
		 requestOrResponseBody.removeAllFields();
		 NSField[] fields = transformerServiceBodyNSRecord.getFields();
		 for (NSField nsField : fields) {
			 requestOrResponseBody.addField(nsField);
		}
		
	}

	/**
	 * Updates service input signature with IData provided values
	 * 
	 * @param metadata {@link InteractionMetadata} for this connector
	 * @param serviceInputRec service input rec corresponding to the output as the
	 *                        user input in Designer UI
	 * @param inputPipeline IData contains input signature as an IData
	 * @param serviceNode {@link CloudstreamServiceNode} for this service context
	 */
	private static void prepareInput(InteractionMetadata metadata, NSRecord serviceInputRec, IData inputPipeline,
			CloudstreamServiceNode serviceNode) {
		IData inputIdata = (IData) ValuesEmulator.get(inputPipeline, "Input");

		NSRecord parentInput = new NSRecord(null);
		parentInput.setName(serviceNode.getInputSignatureName());

		// The existing request headers move into the new input record ahead of requestBody.
		NSField reqHeaders = NSRecordWmPathProcessor.get(serviceInputRec,
				serviceNode.getInputSignatureName() + "/requestHeaders");
		if (reqHeaders != null) {
			parentInput.addField(reqHeaders);
		}

		NSRecord requestBody = new NSRecord(null);
		requestBody.setName("requestBody");

		parentInput.addField(requestBody);
		
		if (isNSReferenceAllowedInSignature(metadata)) {
			populateSignatureWithReference(inputIdata, requestBody);
		} else {
			populateSignatureConcrete(inputIdata, requestBody);
		}		

		// The connection fields are read before the input is cleared. They are then re-added after
		// the rebuilt signature record, so the top level holds that record, then $connectionAlias,
		// then $connection.
		NSField connectionField = serviceInputRec.getFieldByName("$connectionAlias");
		NSRecord dynamicConnection = (NSRecord) serviceInputRec.getFieldByName("$connection");
		serviceInputRec.removeAllFields();

		serviceInputRec.addField(parentInput);
		serviceInputRec.addField(connectionField);
		if (dynamicConnection != null) {
			serviceInputRec.addField(dynamicConnection);
		}
	}
	
	private static NSRecord createConcreteRecord(NSRecord serviceInputorOutputRec, InteractionMetadata metadata) {
		NSRecord constructedRecordForInputOrOutput = null;
		
		int nestedDocumentLevel = getNestedDocumentLevel(metadata);
		boolean allowNSReferenceInSignature = isNSReferenceAllowedInSignature(metadata);
		if(allowNSReferenceInSignature){
			constructedRecordForInputOrOutput = constructConcreteRecord(serviceInputorOutputRec,
					nestedDocumentLevel, metadata.getXPathMappingModels(null, null), isNSReferenceAllowedInSignature(metadata));
		} else {
			// Without references allowed, the record is expanded fully; with them, it is expanded
			// only along mapped xPaths.
			constructedRecordForInputOrOutput = constructConcreteRecord(serviceInputorOutputRec, nestedDocumentLevel, metadata);
		}
		return constructedRecordForInputOrOutput;
	}

	/**
	 * Creates the output parameters based on the IData values provided in documents
	 * 
	 * @param metadata contains interaction properties
	 * @param serviceOutputRec contains output hierarchy of service node
	 * @param outputPipeline document containing the output signature as an IData
	 * @param node {@link CloudstreamServiceNode} for this context
	 */
	private static void prepareOutput(InteractionMetadata metadata, NSRecord serviceOutputRec, IData outputPipeline, CloudstreamServiceNode node) {
		IData outputIdata = (IData) ValuesEmulator.get(outputPipeline, "Output");

		NSRecord parentOutput = new NSRecord(null);
		parentOutput.setName(node.getOutputSignatureName());

		// The output record is rebuilt in this order: status, statusMessage, responseHeaders,
		// responseBody, then fault.
		NSField statusField = parentOutput.getFieldByName("status");
		if(statusField == null) {
			parentOutput.addField("status", NSField.FIELD_STRING, 0);
		}
		
		NSField statusMsgField = parentOutput.getFieldByName("statusMessage");
		if(statusMsgField == null) {
			parentOutput.addField("statusMessage", NSField.FIELD_STRING, 0);
		}
		
		NSRecord responseBody = new NSRecord(null);
		responseBody.setName("responseBody");

		NSField resHeaders = NSRecordWmPathProcessor.get(serviceOutputRec,
				node.getOutputSignatureName() + "/responseHeaders");
		if (resHeaders != null) {
			parentOutput.addField(resHeaders);
		}
		
		if (isNSReferenceAllowedInSignature(metadata)) {
			populateSignatureWithReference(outputIdata, responseBody);
		} else {
			populateSignatureConcrete(outputIdata, responseBody);
		}	
		
		parentOutput.addField(responseBody);
		
		addFault(parentOutput, metadata.getFaultDocTypes(), "fault", metadata);
		serviceOutputRec.removeAllFields();
		serviceOutputRec.addField(parentOutput);
	}

	/**
	 * Populates the input or output signature of the service based on the IData
	 * values with user defined reference to record in the signature
	 * 
	 * @param inputIdata contains inputs provided by user
	 * @param requestBody request body of input signature
	 */
	private static void populateSignatureWithReference(IData inputIdata, NSRecord requestBody) {
		IData[] fieldsAsIData = (IData[])ValuesEmulator.get(inputIdata, "rec_fields");
		List<NSField> newFields = new ArrayList<>();
		for (IData eachField : fieldsAsIData) {
			String fieldType = (String)ValuesEmulator.get(eachField, "field_type");
			// A "recref" entry becomes a reference. Its dimension comes from the numeric string
			// field_dim, for example "1". Any other entry is rebuilt as a record from its own
			// data.
			if("recref".equals(fieldType)) {
				String fieldName = (String)ValuesEmulator.get(eachField, "field_name");
				String recRef = (String)ValuesEmulator.get(eachField, "rec_ref");
				String fieldDim = (String)ValuesEmulator.get(eachField, "field_dim");
				int dim = Integer.parseInt(fieldDim);
				NSRecordRef recordRef = new NSRecordRef(null, fieldName, NSName.create(recRef), dim);
				newFields.add(recordRef);
			} else {
				NSRecord record = new NSRecord(null);
				record.setFromData(eachField);
				newFields.add(record);
			}
		}
		for (NSField nsField : newFields) {
			requestBody.addField(nsField);
		}
	}

	/**
	 * Populates the input or output signature based on IData values
	 * 
	 * @param inputIdata input values set by user
	 * @param requestBody request body of input signature
	 */
	private static void populateSignatureConcrete(IData inputIdata, NSRecord requestBody) {
		NSRecord inputBody = new NSRecord(null);
		// The whole IData is read as one record, and only its top-level fields are moved into the
		// body.
		inputBody.setFromData(inputIdata);
		NSField[] fields = inputBody.getFields();
		for (NSField nsField : fields) {
			requestBody.addField(nsField);
		}
	}
}
