/*
 * Describes an operation's request body as a key/value map for the resource. processRequestBody
 * takes the body's first media type, defaults its content type and hands off to
 * processRequestContent, which names the request, resolves or parses its schema into a document
 * type and records the message formatter and builder for the content type. Multipart form data is
 * split by handleMultipart into one part per schema property, each with its own part type, content
 * type and document reference. A body without content becomes a binary request with no document.
 * processRequestBody sets the contentType and mediaType fields that later steps read, so it must
 * run first.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.zallador.cloudstreams.ctk.dev.api.impl.metadata.PartType;
import com.zallador.cloudstreams.ctk.dev.api.impl.metadata.PartTypesHandler;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.Encoding;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestHandler {

	private RequestBody requestBody;
	private ResourceHandler resourceHandler;
	/**
	 * Set in processRequestBody; processRequestContent and handleMultipart dereference it, so
	 * calling them before it is set throws NullPointerException.
	 */
	private MediaType mediaType;
	private String contentType;
	private IDataMap requestDataMap;
	private String error;
	private DataModel dataModel;

	public RequestHandler(RequestBody requestBody, ResourceHandler csResource) {
		this.requestBody = requestBody;
		this.resourceHandler = csResource;
		this.requestDataMap = new IDataMap();
		this.dataModel = csResource.getDataModel();
	}

	public void processRequestBody() throws Exception {

		Content contents = requestBody.getContent();
		// An empty content map makes the next() call below throw NoSuchElementException.
		if (contents != null) {
			// use only the first media type
			Map.Entry<String, MediaType> entry = contents.entrySet().iterator().next();
			this.contentType = entry.getKey();
			this.mediaType = entry.getValue();

			// A missing or wildcard content type is treated as JSON, which also decides the
			// formatter and builder chosen later.
			if (contentType == null || "*/*".equals(contentType)) {
				contentType = "application/json";
			}

			// These two types return before anything is recorded, not even the required flag
			// below, so getRequestData yields an empty map for them.
			if (contentType.equals("application/x-www-form-urlencoded") || contentType.startsWith("multipart/mixed")) {
				// Not supported
				return;
			} else {
				processRequestContent();
			}

			// Only an explicit true is recorded; false or unset adds no key.
			if (requestBody.getRequired() != null && requestBody.getRequired()) {
				requestDataMap.put("isRequired", Boolean.valueOf(true));
			}

		} else {
			/*
			 * If the requestbody does not have mediaType, set the request type. Assuming
			 * the request body exists, set binary request body
			 */
			requestDataMap.put("name", resourceHandler.getOperationName() + "Request");
			requestDataMap.put("excludeRoot", "true");
			requestDataMap.put("messageFormatterType", "vnd.sag.cloudstreams+binary");
			requestDataMap.put("builderType", "vnd.sag.cloudstreams+binary");
			requestDataMap.put("documentRef", null);
		}
	}

	public void processRequestContent() throws Exception {

		Schema model = mediaType.getSchema();
		// A named schema gives the request its name; otherwise it is the operation name plus
		// "Request", e.g. "createPet" becomes "createPetRequest".
		String requestName = model != null ? model.getName() : null;

		String documentRef = null;
		if (requestName != null) {
			requestDataMap.put("name", requestName);
		} else {
			requestDataMap.put("name", resourceHandler.getOperationName() + "Request");
		}

		// Multipart form data returns here, so excludeRoot and documentRef are never set for it;
		// handleMultipart records the parts, formatter and builder.
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			handleMultipart(model);
			return;
		}

		// excludeRoot is "false" only when the schema carries its own name.
		if (requestName != null) {
			requestDataMap.put("excludeRoot", "false");
		} else {
			requestDataMap.put("excludeRoot", "true");
		}
		if (model != null) {
			/* If the schema is a reference to a document type */
			if (model.get$ref() != null) {
				documentRef = OpenAPIUtils.getSimpleRefFromSchemaDocs(model.get$ref(),
						resourceHandler.getDocReferencesMap());
			}

			/* Array of docType reference */
			else if (model instanceof ArraySchema) {
				// Array bodies resolve their item schema instead, by reference or by parsing
				// inline items under the request name, and are marked with dimension 1.
				Schema item = ((ArraySchema) model).getItems();
				if (item.get$ref() == null) {
					DoctypesHandler csDoctype = new DoctypesHandler(requestDataMap.getAsString("name"),
							((ArraySchema) model).getItems(), dataModel);
					csDoctype.parse();
					documentRef = csDoctype.getDoumentRef();
				} else {
					documentRef = OpenAPIUtils.getSimpleRefFromSchemaDocs(item.get$ref(),
							resourceHandler.getDocReferencesMap());
				}
				requestDataMap.put("dimension", 1);
			} else {
				DoctypesHandler csDoctype;

				// Any other schema is parsed as a document named after the request.
				csDoctype = new DoctypesHandler(requestDataMap.getAsString("name"), model, dataModel);

				csDoctype.parse();
				documentRef = csDoctype.getDoumentRef();
			}
		}
		// Runs for every non-multipart body, including one with no schema, in which case
		// documentRef stays null.
		setFomatterAndBuilder();

		requestDataMap.put("documentRef", documentRef);
	}

	private void handleMultipart(Schema model) throws Exception {
		Map<String, Schema> propetiesMap;
		propetiesMap = model != null ? model.getProperties() : null;
		Map<String, Encoding> encodingMap = mediaType.getEncoding();
		List<String> requiredList = model != null ? model.getRequired() : null;

		String name; // property key
		// A referenced multipart schema without inline properties is looked up by the last path
		// segment of its $ref, e.g. "#/components/schemas/Upload" gives "Upload"; the required
		// list then comes from that global schema as well.
		if (propetiesMap == null && model != null && model.get$ref() != null) {
			String ref = model.get$ref();
			name = ref.substring(ref.lastIndexOf("/") + 1);
			Schema schema = dataModel.getGlobalSchemas().get(name);
			if (schema != null) {
				propetiesMap = schema.getProperties();
				requiredList = schema.getRequired();
			}
		}
		// With no properties at all the method ends without parts and without formatter or builder
		// entries.
		if (propetiesMap == null) {
			return;
		}
		// Parts follow the iteration order of the properties map.
		Set<String> keys = propetiesMap.keySet();
		Iterator<String> itr = keys.iterator();
		List<IData> parts = new ArrayList<>();
		int index = 0;
		while (itr.hasNext()) {

			name = itr.next(); // get each key
			Schema partSchema = propetiesMap.get(name);// get value for each key
			Encoding encodeObject = null;
			// An encoding entry's content type takes priority over every default chosen below.
			if (encodingMap != null) {
				encodeObject = encodingMap.get(name);
			}
			String partContentType = null;
			IDataMap part = new IDataMap();
			part.put("name", name);
			/* is required */
			if (requiredList != null && requiredList.contains(name)) {
				part.put("isRequired", "true");
			}

			if (encodeObject != null) {
				partContentType = encodeObject.getContentType();
			}
			// A property with a null schema is skipped entirely: no part is added and index does
			// not advance.
			if (partSchema != null) {
				String partType = null;
				// primitive type
				if (OpenAPIUtils.checkforPrimitiveType(partSchema)) {
					// Primitive parts with binary or base64 format are files and any other
					// primitive is text, e.g. a string with format binary and no encoding gets
					// type FILE and application/octet-stream.
					String format = partSchema.getFormat();
					if (format != null && (format.equals("binary") || format.equals("base64"))) {
						partType = PartType.FILE.toString();
						partContentType = OpenAPIUtils.stringNotNullandEmpty(partContentType) ? partContentType
								: "application/octet-stream";
					} else {
						partType = PartType.TEXT.toString();
						partContentType = OpenAPIUtils.stringNotNullandEmpty(partContentType) ? partContentType
								: "text/plain";
					}
					part.put("contentType", partContentType);
					part.put("type", partType);
				}
				// DocType reference
				else if (partSchema.get$ref() != null) {
					// A single referenced document is stored under documentRef, while array and
					// inline schema parts below store their reference under defaultValue.
					String documentRef = OpenAPIUtils.getSimpleRefFromSchemaDocs(partSchema.get$ref(),
							resourceHandler.getDocReferencesMap());
					String ref = OpenAPIUtils.getObjectNameFromRef(partSchema.get$ref());
					// defaulting to document type when the "encoding.contentType" is
					// omitted in swagger/open API spec in case of ref type (both for single
					// occurrence or array).
					if (partContentType == null) {
						// The JSON document default applies only when no encoding content type was
						// given; otherwise PartTypesHandler derives the part type from that
						// content type.
						partType = PartType.DOCUMENT.toString();
						partContentType = "application/json";
					} else {
						partType = PartTypesHandler.getPartType(partContentType);
					}
					part.put("contentType", partContentType);
					part.put("type", partType);
					part.put("documentRef", documentRef); // DocType reference
				}
				// Array
				else if (partSchema instanceof ArraySchema) {
					// Array parts apply the same rules to their item schema and always get
					// dimension 1.
					Schema item = ((ArraySchema) partSchema).getItems();
					// check if item type is primitive
					if (OpenAPIUtils.checkforPrimitiveType(item)) {
						String format = item.getFormat();
						if (format != null && (format.equals("binary") || format.equals("base64"))) {
							partType = PartType.FILE.toString();
							partContentType = OpenAPIUtils.stringNotNullandEmpty(partContentType) ? partContentType
									: "application/octet-stream";
						} else {
							partType = PartType.TEXT.toString();
							partContentType = OpenAPIUtils.stringNotNullandEmpty(partContentType) ? partContentType
									: "text/plain";
						}
						part.put("contentType", partContentType);
						part.put("type", partType);
					}
					// docType reference
					else {
						if (item.get$ref() == null) {
							// Inline array items are parsed under the request name, not the
							// property name, unlike the inline schema branch below.
							DoctypesHandler csDoctype = new DoctypesHandler(requestDataMap.getAsString("name"),
									((ArraySchema) partSchema).getItems(), dataModel);
							csDoctype.parse();
							String documentRef = csDoctype.getDoumentRef();
							String documentName = csDoctype.getDocumentName();
							// defaulting to document type when the "encoding.contentType" is
							// omitted
							// in swagger/open API spec in case of ref type (both for single occurrence or
							// array).
							if (partContentType == null) {
								partType = PartType.DOCUMENT.toString();
								partContentType = "application/json";
							} else {
								partType = PartTypesHandler.getPartType(partContentType);
							}
							part.put("contentType", partContentType);
							part.put("type", partType);
							part.put("defaultValue", documentRef);
						}

						else {
							String documentRef = OpenAPIUtils.getSimpleRefFromSchemaDocs(item.get$ref(),
									resourceHandler.getDocReferencesMap());
							String ref = OpenAPIUtils.getObjectNameFromRef(item.get$ref());
							// defaulting to document type when the "encoding.contentType" is
							// omitted
							// in swagger/open API spec in case of ref type (both for single occurrence or
							// array).
							if (partContentType == null) {
								partType = PartType.DOCUMENT.toString();
								partContentType = "application/json";
							} else {
								partType = PartTypesHandler.getPartType(partContentType);
							}
							part.put("contentType", partContentType);
							part.put("type", partType);
							part.put("defaultValue", documentRef); // DocType reference
						}
					}
					part.put("dimension", 1);
				}

				// schema
				else {
					// Inline object parts become a document type named after the property.
					DoctypesHandler csDoctype = new DoctypesHandler(name, partSchema, dataModel);
					csDoctype.parse();
					String documentRef = csDoctype.getDoumentRef();
					String documentName = csDoctype.getDocumentName();
					// defaulting to document type when the "encoding.contentType" is
					// omitted
					// in swagger/open API spec in case of ref type (both for single occurrence or
					// array).
					if (partContentType == null) {
						partType = PartType.DOCUMENT.toString();
						partContentType = "application/json";
					} else {
						partType = PartTypesHandler.getPartType(partContentType);
					}
					part.put("contentType", partContentType);
					part.put("type", partType);
					part.put("defaultValue", documentRef); // DocType reference
				}
				// index grows only for parts that were added, so roots stay contiguous: the first
				// two added parts get fileRoot0 and fileRoot1 even if a property between them had
				// no schema.
				part.put("partRoot", "fileRoot" + index);
				parts.add(part.getIData());
				index++;
			}
		}
		requestDataMap.put("parts", parts.toArray(new IData[parts.size()]));

		// Formatter and builder come from the body's multipart content type, not from any part's
		// content type.
		setFomatterAndBuilder();
	}

	private void setFomatterAndBuilder() throws Exception {
		// Looks up the pair for the body's content type in the IN direction; only when both are
		// missing does the binary pair replace them, so a single missing entry is stored as null.
		HashMap<String, String> formattersPerContentType = OpenAPIUtils.getFormattersPerContentType(contentType, "IN");
		String formatterType = formattersPerContentType.get("messageFormatterType");
		String builderType = formattersPerContentType.get("builderType");

		if (formatterType == null && builderType == null) {
			// contentType not supported
			formatterType = "vnd.sag.cloudstreams+binary";
			builderType = "vnd.sag.cloudstreams+binary";
		}

		requestDataMap.put("messageFormatterType", formatterType);
		requestDataMap.put("builderType", builderType);
	}

	/**
	 * Returns the map built so far, so it holds nothing before processRequestBody has run.
	 */
	public IData getRequestData() {
		return requestDataMap.getIData();
	}

	/**
	 * Null until processRequestBody finds content; a missing or wildcard type is reported as
	 * application/json.
	 */
	public String getContentType() {
		return contentType;
	}

}
