/*
 * Turns a $ref schema into a namespace field that points at a document type. A reference name
 * already in the shared name-to-document map is reused directly; otherwise the referenced
 * component schema is parsed into a new document type and its handler is added to the doctypes
 * map. All three maps come from the DataModel, so the entry added here is held in state shared
 * with other handlers.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecordUtil;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;

public class RefSchemaHandler implements ISchemaHandler {

	private Schema model;
	private String modelName;
	private NSField modelNSField;
	private DataModel dataModel;

	public RefSchemaHandler(String modelName, Schema model, DataModel dataModel) {
		this.modelName = modelName;
		this.model = model;
		this.dataModel = dataModel;
	}

	@Override
	public void processSchema() throws Exception {
		Map<String, String> docNamesMap = dataModel.getDocNameToDocRefMap();
		Map<String, Schema> globalSchemas = dataModel.getGlobalSchemas();
		Map<String, DoctypesHandler> docTypesMap = dataModel.getDoctypesMap();

		String schemaRef = model.get$ref();
		// A blank $ref, or one from which no name can be extracted, leaves modelNSField null.
		if (!StringUtil.isNullEmptyOrBlankString(schemaRef)) {
			String refModelName = OpenAPIUtils.getObjectNameFromRef(schemaRef);
			if (!StringUtil.isNullEmptyOrBlankString(refModelName)) {
				if (docNamesMap.containsKey(refModelName)) {
					String documentRef = docNamesMap.get(refModelName);
					modelNSField = NSRecordUtil.createField(modelName, 4, 0,
							Namespace.current(), documentRef);
				} else {
					// Get the original schema from the map
					Schema refModel = globalSchemas.get(refModelName);
					DoctypesHandler csDoctype = new DoctypesHandler(refModelName, refModel, dataModel);
					csDoctype.parse();
					String documentRef = csDoctype.getDoumentRef();
					modelNSField = NSRecordUtil.createField(modelName, 4, 0,
							Namespace.current(), documentRef);
					// The handler is registered only after its parse has finished and the field
					// has been built.
					docTypesMap.put(refModelName, csDoctype);
				}
			}
		}
	}

	@Override
	public NSField getNSField() {
		return modelNSField;
	}

}
