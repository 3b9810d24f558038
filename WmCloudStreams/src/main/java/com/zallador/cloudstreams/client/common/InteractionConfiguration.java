/*
 * Holds interaction settings, each with a default, and fills them from an array of name/value
 * documents. setIData walks the array and, for each entry whose "name" matches a listed key,
 * parses its "value" into the matching field. Unknown names and null entries are skipped, which
 * leaves those fields as they were. supportedProperties returns the key list.
 */
package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.List;

public class InteractionConfiguration{
	
	// Interaction level properties.
	public static final String ALLOW_FIELD_CUSTOMIZATION = "allowFieldCustomization";
	public static final String FIELD_EXPANSION_LEVEL ="fieldExpansionLevel";

	// connector properties.
	public static final String INPUT_BODY_TRANSFORMER = "input.body.transformer";
	public static final String OUTPUT_BODY_TRANSFORMER = "output.body.transformer";
	public static final String REST_SIGNATURE_STYLE = "restSignatureStyle";
	public static final String INPUT_TRANSFORMER = "input.transformer";

	//properties should be send to runtime connector
	public static final String OUTPUT_TRANSFORMER = "output.transformer";
	public static final String NESTED_DOCUMENT_LEVEL = "nestedDocumentLevel";
	public static final String ALLOW_DUPLICATE = "allowDuplicate";

	public static final String ALLOW_MULTIPLE_ABSTRACT_OBJECTS = "allowMutipleAbstractObjects";
	public static final String ALLOW_MULTIPLE_INTERACTIONS = "allowMultipleInteractions";
	
	public static final String ALLOW_OBJECT_COLLECTION = "allowObjectCollection";
	public static final String ALLOW_OBJECT_LINK = "allowObjectLink";

	
	public static final String INCLUDE_RECORD_NUMBERS = "includeRecordNumbers";
	public static final String RECORD_PREFIX = "recordPrefix";

	public static final String ALLOW_NSREFERENCE_IN_SIGNATURE="allowNSReferenceInSignature";
	
	public static final String NESTED_BO_LIST = "nestedBOList";

	/**
	 * Every key declared above appears here once and has its own branch in setIData. A new key
	 * therefore needs an entry here, a branch there and a field.
	 */
	private static final String[] supportedProperties = {
		//client
		ALLOW_FIELD_CUSTOMIZATION,FIELD_EXPANSION_LEVEL,
		//CS connector
		INPUT_BODY_TRANSFORMER, OUTPUT_BODY_TRANSFORMER, REST_SIGNATURE_STYLE, INPUT_TRANSFORMER,
		//CS runtime
		OUTPUT_TRANSFORMER,NESTED_DOCUMENT_LEVEL,
		ALLOW_MULTIPLE_INTERACTIONS,
		ALLOW_OBJECT_COLLECTION,ALLOW_OBJECT_LINK,
		ALLOW_MULTIPLE_ABSTRACT_OBJECTS,
		INCLUDE_RECORD_NUMBERS,
		RECORD_PREFIX,
		ALLOW_NSREFERENCE_IN_SIGNATURE,
		NESTED_BO_LIST,
		ALLOW_DUPLICATE
		};
	
	//default values
	private boolean allowFieldCustomization = false;
	
	/**
	 * -1 is both the starting value and the fallback setIData uses when the value is missing or
	 * not an integer.
	 */
	private int fieldExpansionLevel = -1; 
	
	private String inputBodyTransformer = null;
	
	private String outputBodyTransformer = null;

	private String restSignatureStyle = null;
	
	private String inputTransformer = null;
	
	private String outputTransformer = null;
	
	/**
	 * 1 is both the starting value and the fallback setIData uses when the value is missing or not
	 * an integer.
	 */
	private int nestedDocumentLevel = 1;
	
	private boolean allowDuplicate = false;

	private boolean allowMultipleInteractions = false;
	private boolean allowObjectCollection = false;
	private boolean allowObjectLink = false;
	
	private boolean allowMutipleAbstractObjects = false;
	
	private boolean includeRecordNumbers = false;
	/**
	 * setIData replaces this with the raw value, which is null when an entry has the name but no
	 * value. The string transformer fields behave the same way.
	 */
	private String recordPrefix = "record";
	
	private boolean allowNSReferenceInSignature = false;
	
	private boolean nestedBOList = false;
	
	/**
	 * allowFieldCustomization and fieldExpansionLevel have getters but no setters, so within this
	 * class only setIData changes them.
	 */
	public boolean isAllowFieldCustomization() {
		return allowFieldCustomization;
	}

	public int getFieldExpansionLevel() {
		return fieldExpansionLevel;
	}

	public String getInputBodyTransformer() {
		return inputBodyTransformer;
	}

	public void setInputBodyTransformer(String inputBodyTransformer) {
		this.inputBodyTransformer = inputBodyTransformer;
	}

	public String getOutputBodyTransformer() {
		return outputBodyTransformer;
	}

	public void setOutputBodyTransformer(String outputBodyTransformer) {
		this.outputBodyTransformer = outputBodyTransformer;
	}
	
	public String getRestSignatureStyle() {
		return restSignatureStyle;
	}

	public void setRestSignatureStyle(String restSignatureStyle) {
		this.restSignatureStyle = restSignatureStyle;
	}

	public String getInputTransformer() {
		return inputTransformer;
	}

	public void setInputTransformer(String inputTransformer) {
		this.inputTransformer = inputTransformer;
	}

	public String getOutputTransformer() {
		return outputTransformer;
	}

	public void setOutputTransformer(String outputTransformer) {
		this.outputTransformer = outputTransformer;
	}

	public int getNestedDocumentLevel() {
		return nestedDocumentLevel;
	}

	public void setNestedDocumentLevel(int nestedDocumentLevel) {
		this.nestedDocumentLevel = nestedDocumentLevel;
	}
	
	public boolean includeRecordNumbers() {
		return includeRecordNumbers;
	}

	public void setIncludeRecordNumbers(boolean includeRecordNumbers) {
		this.includeRecordNumbers = includeRecordNumbers;	
	}

	public boolean isAllowDuplicate() {
		return allowDuplicate;
	}

	public void setAllowDuplicate(boolean allowDuplicate) {
		this.allowDuplicate = allowDuplicate;
	}

	public boolean isAllowNSReferenceInSignature() {
		return allowNSReferenceInSignature;
	}

	public void setAllowNSReferenceInSignature(boolean allowNSReferenceInSignature) {
		this.allowNSReferenceInSignature = allowNSReferenceInSignature;
	}

	/**
	 * Each match simply assigns, so a later entry with the same name overwrites an earlier one.
	 * Example: nestedDocumentLevel "3" followed by nestedDocumentLevel "x" ends at 1, because the
	 * unparsable value falls back to the default, not to the earlier 3.
	 */
	public void setIData(IData[] settings) {
		// A null array leaves every field as it was.
		if (settings != null) {
			IData data;
			String name;
			String value;
			for (int i = 0; i < settings.length; i++) {
				data = settings[i];
				if (data != null) {
					IDataCursor cursor = data.getCursor();
					name = IDataUtil.getString(cursor, "name");
					value = IDataUtil.getString(cursor, "value");
					// parseBoolean keeps the given default for null, while Boolean.parseBoolean
					// turns null into false. Every default passed here is false, so both give the
					// same result. Any text other than "true", ignoring case, gives false.
					if (ALLOW_FIELD_CUSTOMIZATION.equals(name)) {
						this.allowFieldCustomization = parseBoolean(value,false);
					} else if (FIELD_EXPANSION_LEVEL.equals(name)) {
						// An unparsable value gives the fixed default -1, not the field's previous
						// value.
						this.fieldExpansionLevel = parseInt(value,-1);
					} else if (INPUT_BODY_TRANSFORMER.equals(name))  {
						this.inputBodyTransformer = value;
					} else if (OUTPUT_BODY_TRANSFORMER.equals(name)) {
						this.outputBodyTransformer = value;
					} else if (REST_SIGNATURE_STYLE.equals(name)) {
						this.restSignatureStyle = value;
					} else if (INPUT_TRANSFORMER.equals(name)) {
						this.inputTransformer = value;
					} else if (OUTPUT_TRANSFORMER.equals(name)) {
						this.outputTransformer = value;
					} else if (NESTED_DOCUMENT_LEVEL.equals(name)) {
						this.nestedDocumentLevel = parseInt(value,1);
					} else if (ALLOW_MULTIPLE_INTERACTIONS.equals(name)) {
						this.allowMultipleInteractions = Boolean.parseBoolean(value);
					} else if (ALLOW_OBJECT_COLLECTION.equals(name)) {
						this.allowObjectCollection = Boolean.parseBoolean(value);
					} else if (ALLOW_MULTIPLE_ABSTRACT_OBJECTS.equals(name)) {
						this.allowMutipleAbstractObjects = Boolean.parseBoolean(value);
					} else if (ALLOW_OBJECT_LINK.equals(name)) {
						this.allowObjectLink = Boolean.parseBoolean(value);
					} else if (INCLUDE_RECORD_NUMBERS.equals(name)) {
						this.includeRecordNumbers = Boolean.parseBoolean(value);
					} else if (RECORD_PREFIX.equals(name)) {
						this.recordPrefix = value;
					} else if (ALLOW_NSREFERENCE_IN_SIGNATURE.equals(name)) {
						this.allowNSReferenceInSignature = parseBoolean(value,false);
					} else if (NESTED_BO_LIST.equals(name)) {
						this.nestedBOList = Boolean.parseBoolean(value);
					} else if (ALLOW_DUPLICATE.equals(name)) {
						this.allowDuplicate = Boolean.parseBoolean(value);
					}
					// The cursor is opened and destroyed only for non-null entries, after both
					// reads.
					cursor.destroy();
				}
			}
		}
	}
	
	/**
	 * Returns defaultValue for null. Otherwise the result is true only for "true", ignoring case.
	 */
	private static boolean parseBoolean(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value);
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
	 * both cases return defaultValue. Example: "5" gives 5, while "abc" or null gives the default.
	 */
	private static int parseInt(String value, int defaultValue ) {
		int fieldExpansionLevel = defaultValue;
		try {
			fieldExpansionLevel = Integer.parseInt(value);
		} catch (NumberFormatException e) {
		}
		return fieldExpansionLevel;
	}
	
	/**
	 * The list is fixed-size and backed by the static array. set would change it for every
	 * instance, and add or remove throws UnsupportedOperationException.
	 */
	public List<String> supportedProperties(){
		return Arrays.asList(supportedProperties);
	}

	public boolean isAllowMultipleInteractions() {
		return allowMultipleInteractions;
	}

	public void setAllowMultipleInteractions(boolean allowMultipleInteractions) {
		this.allowMultipleInteractions = allowMultipleInteractions;
	}

	public boolean isAllowObjectCollection() {
		return allowObjectCollection;
	}

	public void setAllowObjectCollection(boolean allowObjectCollection) {
		this.allowObjectCollection = allowObjectCollection;
	}


	public boolean isAllowObjectLink() {
		return allowObjectLink;
	}

	public void setAllowObjectLink(boolean allowObjectLink) {
		this.allowObjectLink = allowObjectLink;
	}

	public boolean isAllowMutipleAbstractObjects() {
		return allowMutipleAbstractObjects;
	}

	public void setAllowMutipleAbstractObjects(boolean allowMutipleAbstractObjects) {
		this.allowMutipleAbstractObjects = allowMutipleAbstractObjects;
	}

	public String getRecordPrefix() {
		return recordPrefix;
	}
	
	public void setRecordPrefix(String recordPrefix) {
		this.recordPrefix = recordPrefix;
	}

	public boolean isNestedBOList() {
		return nestedBOList;
	}

	public void setNestedBOList(boolean nestedBOList) {
		this.nestedBOList = nestedBOList;
	}

}
