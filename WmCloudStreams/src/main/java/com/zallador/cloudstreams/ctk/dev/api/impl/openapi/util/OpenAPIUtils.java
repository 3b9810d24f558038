/*
 * Static helpers that turn an OpenAPI model into Integration Server artifacts. They write uploaded
 * spec bytes to a temp file and derive document names under the service namespace's doctypes
 * folder, creating that folder chain on demand. They map primitive swagger schemas to NSField
 * definitions, create resources through CTKServicesProxy while collecting warnings, and pick
 * content-type formatters and a fallback response-code range. The class holds no state; each
 * method stands alone, apart from a few that call one another, such as createEmptyDocument going
 * through deriveDocumentName.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util;

import com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSType;

import io.swagger.v3.oas.models.media.BinarySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.ByteArraySchema;
import io.swagger.v3.oas.models.media.DateSchema;
import io.swagger.v3.oas.models.media.DateTimeSchema;
import io.swagger.v3.oas.models.media.EmailSchema;
import io.swagger.v3.oas.models.media.FileSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.PasswordSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.media.UUIDSchema;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenAPIUtils {

	@SuppressWarnings("resource")
	public static String getFilePathForStream(byte[] streamObject) throws IOException {
		if (streamObject != null) {
			long currentTimeMillis = System.currentTimeMillis();
			String tempDir = System.getProperty("java.io.tmpdir");
			StringBuffer fileName = new StringBuffer();
			fileName.append("swaggerFile");
			fileName.append(String.valueOf(currentTimeMillis));
			Path writtenFile = Files.write(Paths.get(tempDir, fileName.toString()), streamObject);
			return writtenFile.toString();
		}
		return null;
	}

	/**
	 * Drops every character outside ASCII letters and digits, so "pet-store_v2" becomes
	 * "petstorev2"; each match strips all copies of that character, and later matches of the same
	 * character find nothing left to remove.
	 */
	public static String removeSpecialChars(final String string) {
		final Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
		Matcher matcher = pattern.matcher(string);
		String result = string;
		while (matcher.find()) {
			String matchGroup = matcher.group();
			// escape the matched character so it is taken literally by replaceAll
			result = result.replaceAll("\\" + matchGroup, "");
		}
		return result;
	}

	/**
	 * Example: svcNs "cs.pets" with docName "models:Pet-Item" gives
	 * "cs.pets.doctypes.models:PetItem", while "Pet" alone gives "cs.pets.doctypes:Pet"; only the
	 * first two colon-separated parts are used.
	 */
	public static String deriveDocumentName(String svcNs, String docName) {

		StringBuffer nsNameBuff = new StringBuffer(svcNs);
		nsNameBuff.append(".").append("doctypes");
		if (docName.indexOf(":") != -1) {
			String[] docNameSplit = docName.split(":");
			nsNameBuff.append(".");
			nsNameBuff.append(docNameSplit[0]);
			docName = docNameSplit[1];
		}
		// Only the document's own name loses its special characters; its folder prefix names the
		// folders that handleNamespaceOfDocument creates.
		docName = removeSpecialChars(docName);
		nsNameBuff.append(":").append(docName);
		return nsNameBuff.toString();
	}

	/**
	 * Takes the last slash-separated segment, so "#/components/schemas/Pet" yields "Pet"; a ref
	 * with no slash comes back whole.
	 */
	public static String getObjectNameFromRef(String ref) {
		String[] refParts = ref.split("/");
		return refParts[refParts.length - 1];
	}

	/**
	 * Matching is case-insensitive, so "pet" against {"Pet","pet1"} becomes "pet2"; a null key set
	 * leaves the name unchanged.
	 */
	public static String getUniqueName(String name, Set<String> keySet) {
		if (keySet != null) {
			if (containsCaseMatch(name, keySet)) {
				name = name + getAvailableIndex(name, keySet);
			}
		}
		return name;
	}

	private static int getAvailableIndex(String key, Set<String> keySet) {
		int index = 0;
		String tempKey = key;
		// The loop first tests the bare key, which the caller already found taken, so the returned
		// suffix is at least 1.
		while (containsCaseMatch(tempKey, keySet)) {
			index++;
			tempKey = key + index;
		}
		return index;
	}

	/**
	 * Linear scan over the set, because the set's own contains check would be case-sensitive.
	 */
	private static boolean containsCaseMatch(String input, Set<String> keySet) {
		for (String keyItr : keySet) {
			if (input.equalsIgnoreCase(keyItr)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the folders of a document's namespace below the doctypes folder
	 * 
	 * @param providerName
	 * @param svcNs
	 * @param modelName
	 * @throws Exception
	 */

	public static void handleNamespaceOfDocument(String providerName, String svcNs, String modelName) throws Exception {

		// "a.b:Doc" yields folders a and b, while "a.b.Doc" with no colon treats every dot
		// segment, Doc included, as a folder; a name with neither separator creates nothing.
		String[] folderSplit = null;
		if (modelName.indexOf(":") != -1) {
			String[] nodeSplit = modelName.split(":");
			folderSplit = nodeSplit[0].split(Pattern.quote("."));
		} else if (modelName.indexOf(".") != -1) {
			folderSplit = modelName.split(Pattern.quote("."));
		}
		if (folderSplit != null) {
			// Folder names grow cumulatively, svcNs.doctypes.a then svcNs.doctypes.a.b, and each
			// is checked in the package first so reruns skip existing folders.
			StringBuffer folderNs = new StringBuffer(svcNs);
			folderNs.append(".");
			folderNs.append("doctypes");
			folderNs.append(".");
			for (String folder : folderSplit) {
				folderNs.append(folder);
				IDataMap nodeDataMap = new IDataMap();
				nodeDataMap.put("node_nsName", folderNs.toString());
				nodeDataMap.put("node_pkg", providerName);
				nodeDataMap.put("node_type", "interface");
				if (!ISServiceProxy.folderExistsInPackage(folderNs.toString(), providerName)) {
					ISServiceProxy.createNode(nodeDataMap.getIData());
				}
				folderNs.append(".");
			}

		}
	}

	/**
	 * "#/components/schemas/Pet" splits into "#", "components", "schemas", "Pet", and "Pet" is
	 * looked up in schemaDocs; refs to other component kinds return null, and the ref needs at
	 * least four segments.
	 */
	public static String getSimpleRefFromSchemaDocs(String ref, Map<String, String> schemaDocs) {
		String[] refParts = ref.split("/");
		String simpleRef = null;

		if (refParts[2].equals("schemas")) {
			simpleRef = schemaDocs.get(refParts[3]);
		}

		return simpleRef;

	}

	public static NSField getNSFieldForStringSchema(String modelName, Schema model) {

		NSField field = new NSField(Namespace.current(), NSType.create("record"), modelName, 1, 0);

		@SuppressWarnings("unchecked")
		List<String> allowedValues = model.getEnum();
		// A null or empty enum leaves the field without a fixed option list.
		if (allowedValues != null && allowedValues.size() > 0) {
			field.setStringOptions(allowedValues.toArray(new String[0]));
		}
		return field;
	}

	public static NSField getNSFieldForIntegerSchema(String modelName, Schema model) {

		// The cast throws ClassCastException for any other schema class, so callers must dispatch
		// on the schema type first; the same holds for the other typed builders below.
		IntegerSchema integerProperty = (IntegerSchema) model;
		NSField field = new NSField(Namespace.current(), NSType.create("record"), modelName, 3, 0);
		field.setJavaWrapperType(6);
		@SuppressWarnings("unchecked")
		List<Number> allowedValues = integerProperty.getEnum();
		if (allowedValues != null && allowedValues.size() > 0) {
			// Enum numbers become their string forms, so [1, 2] gives the options "1" and "2".
			String[] allowedValStrArr = new String[allowedValues.size()];
			for (int i = 0; i < allowedValues.size(); i++) {
				allowedValStrArr[i] = allowedValues.get(i).toString();
			}

			field.setStringOptions(allowedValStrArr);
		}
		return field;
	}

	public static NSField getNSFieldForNumberSchema(String modelName, Schema model) {

		NumberSchema numberProperty = (NumberSchema) model;
		NSField field = new NSField(Namespace.current(), NSType.create("record"), modelName, 3, 0);
		field.setJavaWrapperType(11);
		@SuppressWarnings("unchecked")
		List<BigDecimal> allowedValues = numberProperty.getEnum();
		if (allowedValues != null && allowedValues.size() > 0) {
			// BigDecimal.toString keeps the scale, so an enum value of 1.50 appears as "1.50".
			String[] allowedValStrArr = new String[allowedValues.size()];
			for (int i = 0; i < allowedValues.size(); i++) {
				allowedValStrArr[i] = allowedValues.get(i).toString();
			}
			field.setStringOptions(allowedValStrArr);
		}
		return field;
	}

	public static NSField getNSFieldForBooleanSchema(String modelName, Schema model) {

		BooleanSchema booleanProperty = (BooleanSchema) model;
		NSField field = new NSField(Namespace.current(), NSType.create("record"), modelName, 3, 0);
		field.setJavaWrapperType(1);
		return field;
	}

	public static NSField getNSFieldForDateSchema(String modelName, Schema model) {

		DateSchema dateProperty = (DateSchema) model;
		NSField field = new NSField(Namespace.current(), NSType.create("record"), modelName, 3, 0);
		field.setJavaWrapperType(9);
		return field;
	}

	public static NSField getNSFieldForByteArraySchema(String modelName, Schema model) {

		ByteArraySchema byteArrayProperty = (ByteArraySchema) model;
		NSField field = new NSField(Namespace.current(), NSType.create("record"), modelName, 3, 0);
		field.setJavaWrapperType(10);
		return field;
	}

	public static NSField getNSFieldForUUIDSchema(String modelName, Schema model) {

		UUIDSchema uuidProperty = (UUIDSchema) model;
		NSField field = new NSField(Namespace.current(), NSType.create("record"), modelName, 1, 0);

		@SuppressWarnings("unchecked")
		List<UUID> allowedValues = uuidProperty.getEnum();
		if (allowedValues != null && allowedValues.size() > 0) {
			String[] allowedValStrArr = new String[allowedValues.size()];
			for (int i = 0; i < allowedValues.size(); i++) {
				// Each UUID enum entry is offered in its standard hyphenated text form.
				allowedValStrArr[i] = allowedValues.get(i).toString();
			}
			field.setStringOptions(allowedValStrArr);
		}
		return field;
	}

	public static NSField getNSFieldForPasswordSchema(String modelName, Schema model) {

		PasswordSchema passwordProperty = (PasswordSchema) model;
		NSField field = new NSField(Namespace.current(), NSType.create("record"), modelName, 1, 0);

		// The password flag is carried as a field hint whose value is the string "true".
		IData fieldHints = IDataFactory.create();
		ValuesEmulator.put(fieldHints, "field_password", "true");
		field.setHints(fieldHints);
		return field;
	}

	public static List<String> createResourcesFromIDataMap(Map<String, IData> resDataMap) throws Exception {

		// Map keys name the resources; each failure is collected as a localized warning instead of
		// stopping the loop, so the remaining resources are still created.
		Set<String> keySet = resDataMap.keySet();
		List<String> warningList = new ArrayList<String>();
		if (keySet != null) {
			for (String res : keySet) {
				IData result = CTKServicesProxy.createResource(resDataMap.get(res));
				IDataMap resultMap = new IDataMap(result);
				// A missing "success" value also counts as failure, since equalsIgnoreCase on null
				// is false.
				if (!"true".equalsIgnoreCase((String) resultMap.get("success"))) {
					IData errorData = resultMap.getAsIData("error");
					IDataMap errorMap = new IDataMap(errorData);
					LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0272", new Object[] { res });
					warningList.add(msg.getMessage());
					ICloudStreamsLogger.ctkLogger.debugString(errorData.toString());
				}
			}
		}
		return warningList;
	}

	/**
	 * Method returns a HashMap with builderType and messageFormatterType as keys for a
	 * given contentType
	 * 
	 * @param contentType
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static HashMap<String, String> getFormattersPerContentType(String contentType, String context) throws Exception {
		// A content type matches when it contains the entry's display name, so "application/json;
		// charset=utf-8" matches "application/json"; with several matches the last one in the
		// returned array wins, and no match gives an empty map.
		IDataMap inputMap = new IDataMap();
		HashMap<String, String> retMap = new HashMap<String, String>();
		inputMap.put("context", context);
		IData[] contentArr = CTKServicesProxy.getContentTypes(inputMap.getIData());
		for (IData input : contentArr) {
			IDataMap contentMap = new IDataMap(input);
			if (contentType.contains((String) contentMap.get("displayName"))) {
				retMap.put("builderType", (String) contentMap.get("builderType"));
				retMap.put("messageFormatterType", (String) contentMap.get("messageFormatterType"));
			}
		}

		return retMap;
	}

	/**
	 * Returns the range of response codes above the highest given one, ignoring "default"
	 * 
	 * @param responseCodes
	 * @return
	 */
	public static String getDefaultResponseCode(Set<String> responseCodes) {

		// Removing "default" changes the caller's set as well.
		if (responseCodes != null) {
			responseCodes.remove("default");
		}
		// Example: {"200","404","default"} gives highest 404 and returns "405-599"; {"599"}
		// returns "599"; a null, empty or default-only set returns "100-599".
		if (responseCodes != null && responseCodes.size() > 0) {
			String[] copyOfResCodes = Arrays.copyOf(responseCodes.toArray(), responseCodes.size(), String[].class);
			int highestResCode = getHighestResCode(copyOfResCodes);
			if (highestResCode < 599) {
				return (highestResCode + 1) + "-599";
			} else {
				return "599";
			}
		}
		return "100-599";
	}

	/**
	 * Expects a non-empty array of numeric codes; a wildcard code such as "2XX" makes parseInt
	 * throw NumberFormatException.
	 */
	public static int getHighestResCode(String[] resCodes) {

		int highest, code;
		highest = Integer.parseInt(resCodes[0]);
		for (int i = 1; i < resCodes.length; i++) {
			if ((code = Integer.parseInt(resCodes[i])) > highest) {
				highest = code;
			}
		}
		return highest;
	}

	public static boolean checkforPrimitiveType(Schema schema) {
		// Decides by schema subclass only, so a plain Schema instance whose type is "string"
		// returns false here, unlike isPrimitiveType; null is not an instance of any of these
		// classes and also returns false.
		if (schema instanceof StringSchema || schema instanceof IntegerSchema || schema instanceof BooleanSchema
				|| schema instanceof ByteArraySchema || schema instanceof DateSchema || schema instanceof DateTimeSchema
				|| schema instanceof EmailSchema || schema instanceof FileSchema || schema instanceof NumberSchema
				|| schema instanceof PasswordSchema || schema instanceof UUIDSchema || schema instanceof BinarySchema) {
			return true;
		} else
			return false;

	}

	public static boolean stringNotNullandEmpty(String string) {
		// Whitespace-only text such as " " still counts as non-empty.
		if (string != null && !string.isEmpty()) {
			return true;
		} else
			return false;
	}

	/**
	 * @param documentRef
	 * @param providerName
	 * @return
	 * @throws Exception
	 */
	public static NSNode createDocumentType(String documentRef, String providerName) throws Exception {
		return ISServiceProxy.createDocumentType(documentRef, providerName);
	}

	/**
	 * Creates an empty document type and registers it in the document map
	 * 
	 * @param documentMap
	 * @param providerName
	 * @param svcNs
	 * @throws Exception
	 */
	public static void createEmptyDocument(Map<String, String> documentMap, String providerName, String svcNs)
			throws Exception {

		// The document is created before it is recorded, so if creation throws, documentMap is
		// left untouched.
		String STR_EMPTY_DOC = "csEmptyDoc";
		String documentName = OpenAPIUtils.deriveDocumentName(svcNs, STR_EMPTY_DOC);
		ISServiceProxy.createDocumentType(documentName, providerName);
		// Stored under the short key "csEmptyDoc", mapping it to the full name
		// "svcNs.doctypes:csEmptyDoc" for later lookups.
		documentMap.put(STR_EMPTY_DOC, documentName);
	}

	/**
	 * Method creates a model for a document
	 * 
	 * @param nsName
	 * @return
	 */
	public static IData createDocumentModel(String nsName) {
		// Builds the model input with packageName ".", the given namespace name and useInlineModel
		// set to false.
		IDataMap map = new IDataMap();
		map.put("packageName", ".");
		map.put("nsName", nsName);
		map.put("useInlineModel", false);
		return map.getIData();

	}

	public static boolean isPrimitiveType(String type) {
		// Compares the raw OpenAPI type name; "array", "object" or null return false.
		return ("string".equals(type) || "number".equals(type) || "integer".equals(type) || "boolean".equals(type));
	}

}
