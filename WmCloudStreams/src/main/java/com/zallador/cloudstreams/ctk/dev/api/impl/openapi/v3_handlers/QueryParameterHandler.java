/*
 * Describes one OpenAPI query parameter as a key/value map for the resource's parameter list.
 * processParameter records the name, required flag and description, picks the parameter's schema
 * or the first content media type's schema, and either stores the schema's plain type or parses
 * the schema into a document type through DoctypesHandler. Document-backed parameters are typed
 * Record and get a formatter carrying the parameter's style, explode and allowReserved settings.
 * getParameterData returns the map, so it is complete only after processParameter.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.zallador.cloudstreams.client.common.FormatterType;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;

import java.util.Map;

public class QueryParameterHandler implements IParameterHandler {

	private QueryParameter parameter;
	private IDataMap paramDataMap;
	private Map<String, String> docsMap;
	private DataModel dataModel;
	private final String parentNameIdentifier;

	/**
	 * The cast throws ClassCastException when the given parameter is not a QueryParameter.
	 */
	public QueryParameterHandler(Parameter parameter, DataModel dataModel, String parentNameIdentifier) {
		this.parameter = (QueryParameter) parameter;
		this.paramDataMap = new IDataMap();
		this.dataModel = dataModel;
		this.parentNameIdentifier = parentNameIdentifier;
	}

	@Override
	public void processParameter() throws Exception {
		Map<String, String> docsMap = dataModel.getDocNameToDocRefMap();
		paramDataMap.put("name", parameter.getName());
		paramDataMap.put("isRequired", parameter.getRequired());
		paramDataMap.put("description", parameter.getDescription());
		String documentRef = null;
		Schema paramSchema = parameter.getSchema();

		// A content map replaces any schema set directly on the parameter; an empty content map
		// makes next() throw NoSuchElementException.
		if (parameter.getContent() != null) {
			// use only the first media type
			Map.Entry<String, MediaType> entry = parameter.getContent().entrySet().iterator().next();
			MediaType mediaType = entry.getValue();
			paramSchema = mediaType.getSchema();
		}

		String paramDocumentName = parameter.getName();
		if (paramSchema != null) {
			if (paramSchema.get$ref() != null) {
				documentRef = OpenAPIUtils.getSimpleRefFromSchemaDocs(paramSchema.get$ref(), docsMap);
				// The document name comes from the schema name or, failing that, from the text
				// after the first colon of the resolved reference, e.g. "pets.docs:Pet" gives
				// "Pet"; with no colon indexOf returns -1 and the whole reference is used.
				String documentName = null;
				if (paramSchema.getName() != null) {
					documentName = paramSchema.getName();
				} else {
					if (documentRef != null) {
						documentName = documentRef.substring(documentRef.indexOf(":") + 1);
					}
				}
				// get the correct schema
				Schema tempSchema = new Schema();
				tempSchema.$ref("#/components/schemas/" + documentName);
				// The handler name joins parent, document and parameter names with underscores,
				// e.g. "getPets", "Pet" and "filter" give "getPets_Pet_filter"; the reference from
				// this parse replaces the one resolved above.
				DoctypesHandler csDoctype = new DoctypesHandler(parentNameIdentifier + "_" + documentName + "_"
						+ paramDocumentName, tempSchema, dataModel);
				csDoctype.parse();
				documentRef = csDoctype.getDoumentRef();
			} else if ("array".equals(paramSchema.getType())) {
				DoctypesHandler csDoctype = new DoctypesHandler(parentNameIdentifier + "_" + paramDocumentName,
						paramSchema, dataModel);
				csDoctype.parse();
				documentRef = csDoctype.getDoumentRef();
			} else if (paramSchema.getProperties() != null || "object".equals(paramSchema.getType())) {
				DoctypesHandler csDoctype = new DoctypesHandler(parentNameIdentifier + "_" + paramDocumentName,
						paramSchema, dataModel);
				csDoctype.parse();
				csDoctype.getDoumentRef();
				// get the correct schema
				Schema tempSchema = new Schema();
				tempSchema.$ref("#/components/schemas/" + csDoctype.getDocumentName());
				DoctypesHandler csRefDoctype = new DoctypesHandler(parentNameIdentifier + "_" + paramDocumentName,
						tempSchema, dataModel);
				csRefDoctype.parse();
				documentRef = csRefDoctype.getDoumentRef();
			} else {
				// Only plain types reach here, so dataType holds the raw OpenAPI type such as
				// "integer", and no formatter is attached.
				paramDataMap.put("dataType", paramSchema.getType());
			}

		}
		// Set only when one of the three document branches produced a reference; then dataType
		// becomes Record and the formatter is attached.
		if (documentRef != null) {
			paramDataMap.put("documentRef", documentRef);
			paramDataMap.put("dataType", "Record");
			paramDataMap.put("formatter", getFormatterServiceData());
		}
		// Every query parameter gets this style, whichever branch ran.
		paramDataMap.put("style", "QUERYSTRING_PARAM");
	}

	@Override
	public IData getParameterData() {
		return paramDataMap.getIData();
	}

	private IData getFormatterServiceData() {
		// String.valueOf turns an unset explode or allowReserved into the text "null".
		String style = String.valueOf(parameter.getStyle());
		String explode = String.valueOf(parameter.getExplode());
		String allowReserved = String.valueOf(parameter.getAllowReserved());

		// With no style, the OpenAPI query default of form with explode is used and any explicit
		// explode is overwritten, e.g. style unset and explode false still give style "form" and
		// explode "true".
		if (parameter.getStyle() == null) {
			style = "form";
			explode = "true";
		}

		FormatterType formatter = new FormatterType();
		formatter.setService("wm.cloudstreams.service.util.formatters:paramFormatter");
		formatter.setType("openAPIParamFormatter");
		FormatterType.Arg rootName = new FormatterType.Arg();
		rootName.setName("rootName");
		rootName.setValue(parameter.getName());
		FormatterType.Arg styleArg = new FormatterType.Arg();
		styleArg.setName("style");
		styleArg.setValue(style);
		FormatterType.Arg explodeArg = new FormatterType.Arg();
		explodeArg.setName("explode");
		explodeArg.setValue(explode);
		FormatterType.Arg allowReservedArg = new FormatterType.Arg();
		allowReservedArg.setName("allowReserved");
		allowReservedArg.setValue(allowReserved);
		// Arguments are added in the order style, explode, allowReserved, rootName.
		formatter.getArg().add(styleArg);
		formatter.getArg().add(explodeArg);
		formatter.getArg().add(allowReservedArg);
		formatter.getArg().add(rootName);

		// the toolkit's resource data (RESTResourceData) reads the formatter's arguments as "args"
		IData formatterData = formatter.toIData();
		ValuesEmulator.put(formatterData, "args", ValuesEmulator.get(formatterData, "arg"));
		ValuesEmulator.remove(formatterData, "arg");
		return formatterData;
	}

}
