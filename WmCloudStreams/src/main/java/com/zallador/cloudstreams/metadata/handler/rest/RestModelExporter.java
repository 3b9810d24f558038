/*
 * Turns a REST resource's request and response document references into abstract definition
 * entries, stored in the IData under the abstractDefinition key. For each service,
 * populateComplexDefinition checks the interaction type, the service and its abstract definition.
 * It then passes one shared list to the inherited populateAbstractDefinition, first for the
 * request and then for each response. Failures are logged as warnings and never rethrown.
 */
package com.zallador.cloudstreams.metadata.handler.rest;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.AbstractMetadataModelExporter;
import com.zallador.cloudstreams.metadata.handler.DocumentTypeInfo;
import com.zallador.cloudstreams.metadata.handler.ResourceContextInfo;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.RESTRequestType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.LinkedList;
import java.util.List;

public class RestModelExporter extends AbstractMetadataModelExporter {

	public RestModelExporter(RESTConnectorImpl resourceType) {
		super(resourceType);
	}

	@Override
	protected String getInteractionRootName() {

		// Interactions sit under resources, not under the mappings or schemas keys.
		return RestConstants.SVC_PARAM_RESOURCES;
	}

	@Override
	protected void populateComplexDefinition(String serviceName, InteractionType interactionType, IData iData) {

		// Non-REST interactions and unknown services return with nothing added to iData.
		if (!(interactionType instanceof RESTResourceType) || !connectorType.containsService(serviceName)) {
			return;
		}
		RESTResourceType resourceTypeImpl = (RESTResourceType) interactionType;

		if (!connectorType.containsService(serviceName)) {
			return;
		}

		DocumentTypeInfo documentTypeInfo = connectorType.getDocumentTypeInfo(serviceName);
		// Without an abstract definition only a warning is logged, and no abstractDefinition key
		// is written.
		if (!documentTypeInfo.containsAbstractDefinition()) {
			ICloudStreamsLogger.connectorLogger.warn("0501.0030",
					new Object[] { serviceName, resourceTypeImpl.getName(), connectorType.getKey() });
			return;
		}

		// One list collects both IN and OUT entries, so they keep request-then-response order.
		List<IData> abstractDefinitions = new LinkedList<IData>();
		try {			
			//One request document as IN, but possibly several response documents as OUT
			RESTRequestType requestType = resourceTypeImpl.getRequest();
			if (requestType != null) {
				// This step is skipped when the resource has no request, so a resource with only
				// responses yields only OUT entries.
				populateAbstractDefinition(requestType.getDocumentRef(), ResourceContextInfo.Context.IN, documentTypeInfo, abstractDefinitions);
			} 
			
			List<RESTResponseType> response = resourceTypeImpl.getResponse();
			// If getResponse returned null, the loop would throw; the catch below would log it
			// under 0501.0031.
			for (RESTResponseType responseType : response) {
				populateAbstractDefinition(responseType.getDocumentRef(), ResourceContextInfo.Context.OUT, documentTypeInfo, abstractDefinitions);
			}
			// The key is written only when at least one document reference produced an entry.
			if (abstractDefinitions.size() > 0) {
				ValuesEmulator.put(iData, "abstractDefinition", abstractDefinitions.toArray(new IData[0]));
			}
		} catch (Exception e) {
			ICloudStreamsLogger.connectorLogger.warn("0501.0031",
					new Object[] { serviceName, resourceTypeImpl.getName(), e.getMessage() }, e);
		}

	}
}
