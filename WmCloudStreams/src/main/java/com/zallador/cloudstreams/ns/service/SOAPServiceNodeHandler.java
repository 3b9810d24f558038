/*
 * Builds the input and output signatures of a SOAP connector service node from its interaction
 * metadata, looks up the SOAP metadata for one named operation, and, after a save, passes the
 * node's model to an extension handler service. update stores the node and metadata in static
 * fields. populateInput, populateOutput, addBody, prepareHeaderField and postSave then read those
 * fields, so they depend on an earlier update call. The body of update is synchronized on the
 * class, which keeps those shared fields fixed while one signature is built.
 */
package com.zallador.cloudstreams.ns.service;

import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.RESTSignatureStyleEnum;
import com.zallador.cloudstreams.client.common.SOAPInteractionMetadata;
import com.zallador.cloudstreams.client.common.SOAPServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.service.util.CloudStreamsProxy;
import com.zallador.cloudstreams.ns.service.util.ServiceNodeUtils;
import com.zallador.cloudstreams.ns.service.util.StringUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single shared instance is handed out by getInstance, but all state lives in static fields, so
 * every caller works on the same node and metadata.
 */
public class SOAPServiceNodeHandler {

	/**
	 * The node whose signature is being built; set by update and read by the population helpers
	 * and by postSave.
	 */
	static CloudstreamSOAPServiceNode serviceNode;

	/**
	 * May be null, in which case update builds empty input and output roots.
	 */
	static InteractionMetadata metadata;

	static SOAPServiceNodeHandler instance = new SOAPServiceNodeHandler();

	public static SOAPServiceNodeHandler getInstance() {
		return instance;
	}

	/**
	 * Steps: make sure a signature exists, apply a configured signature style, build an input
	 * record with one root record named by the node's input signature name, build the output the
	 * same way, append fixed fields to the input, clear the native signatures, run custom
	 * signature handling, and only then set both records on the signature.
	 */
	public void update(InteractionMetadata metaInfo, CloudstreamServiceNode node) {
		synchronized (SOAPServiceNodeHandler.class) {

		serviceNode = (CloudstreamSOAPServiceNode) node;
		metadata = metaInfo;

		Namespace namespace = serviceNode.getNamespace();

		NSSignature signature = serviceNode.getSignature();

		// A node without a signature gets an empty one, so the final setInput and setOutput calls
		// have a target.
		if (signature == null) {
			signature = new NSSignature(null, null);
			serviceNode.setSignature(signature);
		}

		// The style is only applied when the configuration supplies a non-empty style string.
		if (metadata != null && metadata.getConfiguration() != null) {
			String restSignatureStyle = metadata.getConfiguration().getRestSignatureStyle();
			if (!StringUtils.isEmpty(restSignatureStyle)) {
				RESTServiceNodeModel serviceNodeModel = (RESTServiceNodeModel) serviceNode.getServiceNodeModel();
				serviceNodeModel.setRestSignatureStyle(RESTSignatureStyleEnum.parseStyle(restSignatureStyle));
			}
		}
		
		// Create the service input signature
		NSRecord serviceInputRec = new NSRecord(namespace);
		// Everything populateInput adds (headers, body, parameters) is nested under this root
		// record.
		NSRecord inputRoot = (NSRecord) serviceInputRec.addField(serviceNode.getInputSignatureName(), NSField.FIELD_RECORD,
				0);
		
		// Without metadata the root stays empty, but the fixed fields and custom signature
		// handling below still run.
		if(metadata!=null){
			populateInput(inputRoot);
		}

		// Create the service output signature

		NSRecord serviceOutputRec = new NSRecord(namespace);

		NSRecord outputRoot = (NSRecord) serviceOutputRec.addField(serviceNode.getOutputSignatureName(), NSField.FIELD_RECORD,
				0);
		
		if(metadata!=null){
			populateOutput(outputRoot);
		}
		// append the fixed fields to the input signature
		ServiceNodeUtils.addFixedFields(serviceInputRec);
		// Both native signatures are reset to null before handleCustomSignature receives the new
		// records.
		serviceNode.getServiceNodeModel().setNativeInputSignature(null);
		serviceNode.getServiceNodeModel().setNativeOutputSignature(null);
		
		ServiceNodeUtils.handleCustomSignature(metadata, serviceInputRec, serviceOutputRec, node,null,null);
		signature.setInput(serviceInputRec);
		signature.setOutput(serviceOutputRec);
		serviceNode.setSignature(signature);
		}
	}

	
	/**
	 * Lists the operations over the proxy and builds a MappingsModel for each non-null entry under
	 * service/mappings. It returns a map holding at most one entry, keyed by the metadata's name.
	 * For example, with operations a, b and c and interactionName "b", the map holds b's metadata
	 * and c is never examined. The map is empty when there is no service record or no name
	 * matches.
	 */
	public static Map<String, InteractionMetadata> getSOAPInteractionMetadataInfo(String connectionName, String domainId, String connectorID,
			String interactionName) throws Exception {

		IData interactionData = CloudStreamsProxy.listOperations(connectionName, domainId, connectorID);
		Map<String, InteractionMetadata> soapInteractionMap = new HashMap<String, InteractionMetadata>();
		IDataCursor cursor = interactionData.getCursor();
		IData serviceData = IDataUtil.getIData(cursor, "service");
		cursor.destroy();
		if (serviceData != null) {
			MappingsModel mappingsModel = null;
			List<MappingsModel> mapListModels = new ArrayList<MappingsModel>();
			IDataCursor serviceCursor = serviceData.getCursor();
			IData[] mappings = IDataUtil.getIDataArray(serviceCursor, "mappings");
			if (mappings != null) {
				for (IData mapData : mappings) {
					if (mapData != null) {
						mappingsModel = new MappingsModel(mapData, MappingsModel.SOURCE.SOAP);
						mapListModels.add(mappingsModel);
					}
				}
			}
			IData[] operations = IDataUtil.getIDataArray(serviceCursor, "operations");
			serviceCursor.destroy();
			if (operations != null) {
				for (IData operationData : operations) {
					String inName = ValuesEmulator.getString(operationData, "name");
					// Returns on the first match, so any later operation with the same name is
					// ignored.
					if (inName.equals(interactionName)) {
						SOAPInteractionMetadata interaction = new SOAPInteractionMetadata(operationData, mapListModels, null);
						soapInteractionMap.put(interaction.getName(), interaction);
						operationData.getCursor().destroy();
						return soapInteractionMap;
					}

				}
			}
		}
		return soapInteractionMap;
	}

	
	/*
	 * Populate node input details
	 */
	static void populateInput(NSRecord inputRoot) {
		// Adds requestHeaders (only when the model has custom input headers), then requestBody
		// from the input body doctype, then refines the body with the IN xpath mappings, and
		// finally adds $parameters.
		ServiceNodeModel nodeModel = serviceNode.getServiceNodeModel();

		addHeader(inputRoot, nodeModel.getCustomInputHeaders(), "requestHeaders", metadata.getHeaderMappingModels(MappingsModel.CONTEXT.IN));
		List<IData> abstractDefinitions = metadata.getAbstractDefinitions();
		String inputBodyDocType = metadata.getInputBodyDocType();

		NSRecord requestBody = addBody(inputRoot, inputBodyDocType, "requestBody", nodeModel.getCustomInputDocTypes());
		try {
			ServiceNodeUtils.updateSignature(inputBodyDocType, requestBody, nodeModel.getBusinessObject(), abstractDefinitions, "IN",
					metadata.getXPathMappingModels(MappingsModel.CONTEXT.IN), metadata);
		} catch (Exception e) {
		}
		
		ServiceNodeUtils.addParameters(inputRoot, "$parameters", nodeModel.getCustomParameters(),metadata);
	}

	
	/*
	 * Populate node output details
	 */
	static void populateOutput(NSRecord outputRoot) {
		// Adds status and statusMessage only if they are missing, then an optional responseHeaders
		// record and an optional responseBody. It then refines the body with the OUT xpath
		// mappings and appends a fault record built from the fault doctypes.
		ServiceNodeModel nodeModel = serviceNode.getServiceNodeModel();


		// Checking for an existing field keeps repeated builds from adding a second status field.
		NSField statusField = outputRoot.getFieldByName("status");
		if (statusField == null) {
			outputRoot.addField("status", NSField.FIELD_STRING, 0);
		}
		NSField statusMsgField = outputRoot.getFieldByName("statusMessage");
		if (statusMsgField == null) {
			outputRoot.addField("statusMessage", NSField.FIELD_STRING, 0);
		}

		// The header record is built by ServiceNodeUtils.addHeader here, not by this class's own
		// addHeader; a null result means there were no output headers.
		NSRecord responseHeader = ServiceNodeUtils.addHeader(outputRoot, nodeModel.getCustomOutputHeaders(), "responseHeaders", metadata.getHeaderMappingModels(MappingsModel.CONTEXT.OUT));
		if(responseHeader != null)
		{
			responseHeader.setOptional(true);
		}
		
		List<IData> abstractDefinitions = metadata.getAbstractDefinitions();
		String outputBodyDocType = metadata.getOutputBodyDocType();
		NSRecord responseBody = addBody(outputRoot, outputBodyDocType, "responseBody", nodeModel.getCustomOutputDocTypes());
		if(responseBody != null)
			responseBody.setOptional(true);
		try {
			ServiceNodeUtils.updateSignature(outputBodyDocType, responseBody, nodeModel.getBusinessObject(), abstractDefinitions, "OUT",
					metadata.getXPathMappingModels(MappingsModel.CONTEXT.OUT), metadata);
		} catch (Exception e) {
			// A failure is rethrown unchecked, so update stops before the new records are set on
			// the signature.
			throw new RuntimeException(e);
		}
		List<String> faultDocTypes = metadata.getFaultDocTypes();
		ServiceNodeUtils.addFault(outputRoot, faultDocTypes, "fault",metadata);

	}

	/**
	 * Replaces the node's custom parameters with those derived from the metadata.
	 */
	public static void updateHeadersForSOAPConnectors(InteractionMetadata metadata, CloudstreamServiceNode node) {
		CustomParameter[] params = ServiceNodeUtils.getParametersFromMetaData(metadata);
		node.getServiceNodeModel().setCustomParameters(params);
	}

	/**
	 * Replaces the node's custom input and output headers with the IN and OUT context headers
	 * derived from the metadata.
	 */
	public static void updateParametersForSOAPConnectors(InteractionMetadata metadata, CloudstreamServiceNode node) {
		CustomHeader[] inputHeaders = ServiceNodeUtils.getContextHeadersFromMetaData(MappingsModel.CONTEXT.IN, metadata);
		CustomHeader[] outputHeaders = ServiceNodeUtils.getContextHeadersFromMetaData(MappingsModel.CONTEXT.OUT, metadata);
		node.getServiceNodeModel().setCustomInputHeaders(inputHeaders);
		node.getServiceNodeModel().setCustomOutputHeaders(outputHeaders);
	}

	/**
	 * Adds a record for the body with the specified name and the given custom
	 * doctypes (if any).
	 * 
	 * @param input
	 *            The signature record to which the body record is to be added.
	 * @param nsName
	 *            The name of the body document type, or null.
	 * @param bodyType
	 *            The name of the body record to be added.
	 * @param doctypes
	 *            The custom doctypes to be included in the body record.
	 * @return the body record, or null if input is null
	 */

	private static NSRecord addBody(NSRecord input, String nsName, String bodyType, CustomDocType[] doctypes) {
		if (input == null) {
			return null;
		}
		// The cast assumes that any existing field with this name is a record.
		NSRecord bodyField = (NSRecord) input.getFieldByName(bodyType);
		// create the body record if not already present
		if (bodyField == null) {
			bodyField = (NSRecord) input.addField(bodyType, NSField.FIELD_RECORD, 0);
		} else {
			// An existing body is reused but emptied, so rebuilding does not pile up fields from
			// earlier runs.
			bodyField.removeAllFields();
		}
		// With no doctype name the body record stays empty.
		if (nsName != null) {
			NSRecord record = ServiceNodeUtils.getRecord(NSName.create(nsName),metadata);
			if (doctypes != null) {
				boolean updated = ServiceNodeUtils.fillSchemaObjectFields(record, doctypes,metadata);
				// If custom doctypes filled schema-object fields, the record is rebuilt as a
				// concrete record before its fields are copied.
				if (updated) {
					record = ServiceNodeUtils.constructConcreteRecord(record,metadata);
				}
			}
			if (record != null) {
				NSField[] fields = record.getFields();
				if (fields != null) {
					for (NSField nsField : fields) {
						bodyField.addField(nsField);
					}
				}
			}
		}
		return bodyField;
	}
	
	/**
	 * Looks up the header's doctype record and copies each of its fields into headersRoot, marking
	 * each copy optional unless the header is mandatory. It returns the looked-up doctype record,
	 * not the copies, or null when the lookup fails; addHeader passes that result to
	 * applyFieldHints.
	 */
	private static NSField prepareHeaderField(NSRecord headersRoot, CustomHeader headerModel, String nsName) {
		NSField headerRecord = null;
		NSRecord nsRecord = ServiceNodeUtils.getRecord(NSName.create(nsName),metadata);
		if (nsRecord != null)
		{
			NSField[] fields = nsRecord.getFields();
			for (NSField headerField : fields) {
				headersRoot.addField(headerField);
				headerField.setOptional(!headerModel.isMandatory());
			}
		}
		headerRecord = nsRecord;
		return headerRecord;
	}
	
	/**
	 * Adds a record for the headers with the specified name and the given headers
	 * (if any).
	 * 
	 * @param parentNode
	 *            The input signature to which the headers record is to be added.
	 * @param inputHeaders
	 *            The array of headers.
	 */

	public static NSRecord addHeader(NSRecord parentNode, CustomHeader[] inputHeaders, String headerRootName, List<MappingsModel> mappings) {
		// Returning null means no header record is created, so the signature has no header root at
		// all.
		if (parentNode == null || inputHeaders == null || inputHeaders.length == 0) {
			return null;
		}
		NSRecord headersRoot = (NSRecord) parentNode.getFieldByName(headerRootName);
		if (headersRoot == null) {
			headersRoot = (NSRecord) parentNode.addField(headerRootName, NSField.FIELD_RECORD, 0);
		} else {
			// An existing header root is reused but cleared before the active headers are added
			// again.
			headersRoot.removeAllFields();
		}

		for (CustomHeader headerModel : inputHeaders) {
			String nsName = headerModel.getNsName();
			// Inactive headers add no fields and receive no hints.
			if (headerModel.isActive()) {
				NSField headerRecord = prepareHeaderField(headersRoot, headerModel, nsName);

				ServiceNodeUtils.applyFieldHints(headerRecord, headerModel);
			}
		}

		return headersRoot;
	}


	/**
	 * Returns without doing anything when either argument is null. It collects the model's
	 * identifiers and optional objects into one pipeline and invokes the extension handler only
	 * when wm.server.ns:nodeExists reports "true" for it. The connector service name comes from
	 * the static serviceNode, not from node.
	 */
	public void postSave(InteractionMetadata metadata, CloudstreamServiceNode node) {
		if (node == null || metadata == null) {
			return;
		}
		SOAPServiceNodeModel model = (SOAPServiceNodeModel) node.getServiceNodeModel();

		IData inputIData = IDataFactory.create();
		IDataMap input = new IDataMap(inputIData);
		input.put("cloudConnectorServiceName", serviceNode.getNSName().getFullName());
		input.put("serviceName", model.getServiceName());
		input.put("interactionName", model.getInteractionName());
		input.put("virtualServiceName", model.getVirtualServiceName());
		input.put("connectorID", model.getConnectorID());
		input.put("defaultConnectionName", model.getDefaultConnectionName());
		// inlineConnection is sent only when the input signature has a $connection field.
		if (serviceNode.getSignature().getInput().getFieldByName("$connection") != null) {
			input.put("inlineConnection", serviceNode.getSignature().getInput().getFieldByName("$connection").getAsData());
		}
		if (model.getInteractionStyle() != null) {
			input.put("interactionStyle", model.getInteractionStyle().toString());
		}
		if (model.getBusinessObjectNavigation() != null) {
			input.put("businessObjectNavigation", model.getBusinessObjectNavigation().getIData());
		}
		if (model.getBusinessObject() != null) {
			input.put("businessObject", model.getBusinessObject().getIData());
		}
		if (model.getMultiBusinessObject() != null) {
			input.put("multiBusinessObject", model.getMultiBusinessObject().getIData());
		}
		if (model.getMultiInteraction() != null) {
			input.put("multiInteraction", model.getMultiInteraction().getIData());
		}
		if (model.getCustomInputDocTypes() != null) {
			input.put("inputTypes", model.getCustomInputDocTypes());
		}
		if (model.getCustomOutputDocTypes() != null) {
			input.put("outputTypes", model.getCustomOutputDocTypes());
		}
		// The full metadata is always included, converted with toIData.
		input.put("metadata", metadata.toIData());

		try {

			IData nodeExistsInput = IDataFactory.create();

			ValuesEmulator.put(nodeExistsInput, "service", "pub.cloudstreams.ext.service.soap.handler:handleConnectorInteraction");
			IData nodeExistsOutput = Service.doInvoke(NSName.create("wm.server.ns:nodeExists"), nodeExistsInput);
			String status = ValuesEmulator.getString(nodeExistsOutput, "status");
			// if the invoked service exists, then only handler service will be called
			if ("true".equalsIgnoreCase(status)) {
				Service.doInvoke(NSName.create("pub.cloudstreams.ext.service.soap.handler:handleConnectorInteraction"), input.getIData());
			}

		} catch (Throwable t) {

		}
	}

}
