/*
 * Applies an update request to a CloudStreams service node: it reads the "service" IData, loads
 * the interaction metadata for the chosen connection through the SOAP or REST handler, writes
 * headers, parameters, content types and any business object or custom document types into the
 * node's model, then stores the node description and runs the handler's postSave. The entry method
 * fills static fields, which the private helpers then read for lookups and error messages. For
 * that reason the helpers are only meaningful during an updateNode call, and updateNode is
 * synchronized so two updates cannot mix those values.
 */
package com.zallador.cloudstreams.ns.service;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.BusinessObjectRelationshipData;
import com.zallador.cloudstreams.client.common.BusinessParameterData;
import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.SOAPInteractionMetadata;
import com.zallador.cloudstreams.client.common.SOAPServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.service.util.CloudStreamsProxy;
import com.zallador.cloudstreams.ns.service.util.ServiceNodeUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no per-instance state; every member is static and is reset at the start of each updateNode
 * call.
 */
public class NodeUpdateHandler {

	/**
	 * Node name used in user-facing error messages; equals the full namespace name except under
	 * iLive, where the part before the first colon is dropped.
	 */
	private static String name;
	private static String connectorID;
	private static String providerName; // for REST connectors only
	private static String domainId;
	private static String interactionId;
	private static String connectionType;
	private static String connectionName;

	/**
	 * Node being updated; the helpers use it to put the full namespace name into log entries.
	 */
	static CloudstreamServiceNode serviceNode;

	/**
	 * This method contains the core logic of update service. Based on the input request parameters
	 * request is delegated to appropriate interaction handler.<br/>
	 * 
	 * @param node
	 *            {@code CloudstreamServiceNode}
	 * @param serviceInputData
	 *            {@code IData}
	 * @throws ServiceException
	 */
	public static synchronized void updateNode(CloudstreamServiceNode node, IData serviceInputData) throws ServiceException {

		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0561", new Object[] {serviceInputData});

		IData service = (IData) ValuesEmulator.get(serviceInputData, "service");
		// These assignments overwrite the shared static fields on every call; the helpers below
		// rely on them holding this call's values.
		connectorID = node.getConnectorID();
		providerName = node.getProviderName();
		domainId = node.getServiceName();
		interactionId = ValuesEmulator.getString(service, "interactionId");
		connectionType = ValuesEmulator.getString(service, "connectionType");
		connectionName = ValuesEmulator.getString(service, "connectionName");
		serviceNode = node;
		String nodeName = node.getNSName().toString();
		name = nodeName;

		try {
			// If a connection node with this name exists, its type replaces the connectionType
			// from the request; a DetailedException from the lookup leaves the request's value in
			// place.
			CloudstreamConnectionDataNode connNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionName);
			if (connNode != null) {
				connectionType = connNode.getConnectionType();
			}
			
		} catch (DetailedException e) {
		}
		// For example "folder.sub:svc" becomes "svc"; with no colon, indexOf gives -1 and the
		// whole name is kept. Log calls still pass the full nodeName, while error messages use
		// name.
		if (Server.inILive()) {
			name = nodeName.substring(nodeName.indexOf(":") + 1);
		}
		IData[] headers = null;
		IData resBody = null;
		IData body = null;
		IData[] parameters = null;

		// A missing "request" or "response" document leaves its headers, parameters and body
		// variables null, and processing continues.
		IData requestData = (IData) ValuesEmulator.get(service, "request");
		if (requestData != null) {
			headers = (IData[]) ValuesEmulator.get(requestData, "headers");
			parameters = (IData[]) ValuesEmulator.get(requestData, "parameters");
			body = (IData) ValuesEmulator.get(requestData, "body");
		}

		IData responseData = (IData) ValuesEmulator.get(service, "response");

		IData[] resHeaders = null;
		if (responseData != null) {
			resHeaders = (IData[]) ValuesEmulator.get(responseData, "headers");
			resBody = (IData) ValuesEmulator.get(responseData, "body");
		}
		// "entity" and "customObject" are only used by the COMPLEX handling further down.
		IData entityData = (IData) ValuesEmulator.get(service, "entity");
		IData[] schemaObjectData = (IData[]) ValuesEmulator.get(service, "customObject");
		boolean isSOAP = false;
		// Whether the node is SOAP or REST is decided by the node's class, not by any request
		// value.
		if (node instanceof CloudstreamSOAPServiceNode) {
			isSOAP = true;
		}

		ServiceNodeModel serviceNodeModel = node.getServiceNodeModel();
		serviceNodeModel.setInteractionName(interactionId);
		serviceNodeModel.setDefaultConnectionName(connectionName);
		// A null connection type keeps whatever type the model already has.
		if (connectionType != null) {
			serviceNodeModel.setConnectionType(connectionType);
		}
		Map<String, InteractionMetadata> metadataMap = null;
		if (isSOAP) {
			try {
				// Any exception from the metadata lookup is logged with the full node name and
				// rethrown as a ServiceException carrying message 0503.0556.
				metadataMap = SOAPServiceNodeHandler.getSOAPInteractionMetadataInfo(connectionName, domainId, connectorID, interactionId);
			} catch (Exception e) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0556", new String[] {nodeName, interactionId}, e);
				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0556", new String[] {name, interactionId})
						.getMessage();
				throw new ServiceException(errMsg);
			}
			// Only a SOAP model gets a soapAction; when the map has no entry for this interaction,
			// the check after this branch raises the error.
			SOAPInteractionMetadata soapMetadata = (SOAPInteractionMetadata) metadataMap.get(interactionId);
			if (soapMetadata != null) {
				((SOAPServiceNodeModel) serviceNodeModel).setSoapAction(soapMetadata.getSoapAction());
			}
		} else {
			try {
				metadataMap = RESTServiceNodeHandler.getRESTInteractionMetadataInfo(connectionName, domainId, providerName, connectorID,
						interactionId);
			} catch (Exception e) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0556", new String[] {nodeName, interactionId}, e);
				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0556", new String[] {name, interactionId})
						.getMessage();
				throw new ServiceException(errMsg);
			}
		}
		// The same 0503.0556 message is used when the lookup succeeds but holds no entry for the
		// requested interaction, so both cases look alike to the caller.
		InteractionMetadata metadata = metadataMap.get(interactionId);
		if (metadata == null) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0556", new String[] {nodeName, interactionId});
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0556", new String[] {name, interactionId})
					.getMessage();
			throw new ServiceException(errMsg);
		}
		String resSerializationType = "";
		String requestParsingType = "";
		CustomHeader[] headersArray = null;
		CustomParameter[] parametersArray = null;
		if (!isSOAP) {
			// On the REST path the metadata is cast to the REST type. Its default parsing and
			// serialization types, method, path and parameters are copied into the REST model.
			RESTInteractionMetaData restData = (RESTInteractionMetaData) metadata;
			String reqParsingType = restData.getDefaultReqParsingType();
			String reqSerType = restData.getDefaultReqSerializationType();
			String resParsingType = restData.getDefaultResParsingType();
			String resSerType = restData.getDefaultResSerializationType();
			RESTServiceNodeModel restModel = (RESTServiceNodeModel) serviceNodeModel;
			restModel.setMethod(restData.getRequestMethod());
			restModel.setPath(restData.getPath());
			List<CustomParameter> customParameters = restData.getParameters();
			restModel.setCustomParameters(customParameters.toArray(new CustomParameter[0]));
			ContentTypesHelper contentTypeHelper = ContentTypesHelper.getInstance();
			try {
				contentTypeHelper.updateProcessingTypes(reqParsingType, reqSerType, resParsingType, resSerType, restModel);
				// The response serialization type is resolved under "OUTBOUND_RESPONSE" and the
				// request parsing type under "INBOUND_REQUEST". Both values are later passed to
				// the REST handler's update.
				resSerializationType = contentTypeHelper.getContentTypeValue(resSerType, "OUTBOUND_RESPONSE");
				requestParsingType = contentTypeHelper.getContentTypeValue(reqParsingType, "INBOUND_REQUEST");
				// Request headers and parameters are merged with the metadata into the arrays that
				// updateNodeSignature writes into the model. Any failure in this block becomes
				// message 0503.0558.
				headersArray = RESTServiceNodeHandler.updateHeadersForRESTConnectors(headers, null, node, metadata);
				parametersArray = RESTServiceNodeHandler.updateParametersForRESTConnectors(parameters, node, metadata);
			} catch (Exception e) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0558", new String[] {nodeName}, e);
				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0558", new String[] {name}).getMessage();
				throw new ServiceException(errMsg);
			}
		} else {
			// On the SOAP path the header and parameter arrays stay null here. updateNodeSignature
			// builds them from the metadata instead.
			SOAPServiceNodeHandler.updateHeadersForSOAPConnectors(metadata, node);
			SOAPServiceNodeHandler.updateParametersForSOAPConnectors(metadata, node);
		}

		// ***************Complex entity handling *************************
		BusinessObject bObject = null;
		// A COMPLEX interaction needs at least one of "entity" or "customObject"; when both are
		// absent the update fails with 0503.0557.
		if ("COMPLEX".equals(metadata.getType()) && entityData == null && schemaObjectData == null) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0557", new String[] {interactionId, "COMPLEX", "entity", "customObject"});
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0557", new String[] {interactionId, "COMPLEX",
					"entity", "customObject"}).getMessage();
			throw new ServiceException(errMsg);
		}

		// A business object is built only when the entity carries a name; an entity without a name
		// is ignored without an error.
		if ("COMPLEX".equals(metadata.getType()) && entityData != null && ValuesEmulator.getString(entityData, "name") != null) {
			bObject = handleBusinessObject(entityData, metadata, connectionName, isSOAP);
		}
		// Entity and customObject are independent checks, so one request can set both a business
		// object and custom document types.
		if ("COMPLEX".equals(metadata.getType()) && schemaObjectData != null) {
			handleSchemaObject(node, schemaObjectData, metadata, connectionName, isSOAP);
		}
		// Always called, so a non-COMPLEX interaction or an unnamed entity sets the model's
		// business object to null.
		serviceNodeModel.setBusinessObject(bObject);
		try {
			// Any exception while rewriting the signature becomes message 0503.0560 naming the
			// node and interaction.
			updateNodeSignature(metadata, node, isSOAP, requestParsingType, resSerializationType, headersArray, parametersArray);
		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0560", new String[] {serviceNode.getNSName().toString(), interactionId},
					e);

			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0560", new String[] {name, interactionId}).getMessage();
			throw new ServiceException(errMsg);
		}
		com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) node.getPackage();
		try {
			// An IOException while storing the description fails the update, and postSave below
			// does not run.
			pkg.getStore().updateDescription(node.getNSName(), node.getAsData());
		} catch (IOException e) {
			throw new ServiceException(e.getMessage());
		}
		// postSave runs only after the description has been stored, and on the handler that
		// matches the node kind.
		if (!isSOAP) {
			RESTServiceNodeHandler.getInstance().postSave(metadata, node);
		} else {
			SOAPServiceNodeHandler.getInstance().postSave(metadata, node);
		}
	}

	/**
	 * For each customObject entry, finds the first abstract definition whose lookupType is
	 * "schemaObject". The schema object list for that definition's first type is fetched, and the
	 * entry's "name" is matched against it to get a document type. The connectionName and isSOAP
	 * arguments are not read here.
	 */
	private static void handleSchemaObject(CloudstreamServiceNode node, IData[] schemaData, InteractionMetadata metadata,
			String connectionName, boolean isSOAP) throws ServiceException {
		for (IData data : schemaData) {
			String soName = ValuesEmulator.getString(data, "name");
			// The definition found does not depend on the entry, so every entry gets the same
			// path, type and context.
			List<IData> abstractData = metadata.getAbstractDefinitions();
			String type[] = null;
			String path = null;
			String defaultVal = null;
			String abscontext = null;
			for (IData abs : abstractData) {
				String lookupType = ValuesEmulator.getString(abs, "lookupType");
				if (!"schemaObject".equals(lookupType)) {
					continue;
				}
				abscontext = ValuesEmulator.getString(abs, "context");
				type = ValuesEmulator.getStringArray(abs, "type");
				path = ValuesEmulator.getString(abs, "path");
				defaultVal = ValuesEmulator.getString(abs, "defaultValue");
				break;
			}
			// No "schemaObject" definition means the interaction cannot take a customObject; this
			// fails with 0503.0559.
			if (type == null) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0559", new String[] {serviceNode.getNSName().toString(),
						"customObject", interactionId});

				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0559",
						new String[] {NodeUpdateHandler.name, "customObject", interactionId}).getMessage();
				throw new ServiceException(errMsg);
			}
			IData input = IDataFactory.create();
			// Only the first element of the definition's "type" array is used in the query.
			ValuesEmulator.put(input, "schemaObject", type[0]);
			IData[] records = null;
			try {
				records = CloudStreamsProxy.getSchemaObjects(input);
			} catch (Exception e) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0560", new String[] {serviceNode.getNSName().toString(), interactionId},
						e);

				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0560", new String[] {NodeUpdateHandler.name, interactionId}).getMessage();
				throw new ServiceException(errMsg);
			}
			// A null result returns from the whole method, so later entries are not processed
			// either.
			if (records == null) {
				return;
			}
			IData schemaRecord = null;

			// If no record has the requested name, schemaRecord stays null.
			for (IData so : records) {
				String name = ValuesEmulator.getString(so, "name");
				if (soName.equals(name)) {
					schemaRecord = so;
					break;
				}
			}

			CustomDocType doc = new CustomDocType(path, type[0]);
			doc.setUserType(ValuesEmulator.getString(schemaRecord, "documentType"));
			// Context "IN" sets the input document types; any other value, including null, sets
			// the output ones. Each entry replaces the array with a single element, so with two
			// "IN" entries only the second remains.
			if ("IN".equals(abscontext)) {
				node.getServiceNodeModel().setCustomInputDocTypes(new CustomDocType[] {doc});
			} else {
				node.getServiceNodeModel().setCustomOutputDocTypes(new CustomDocType[] {doc});
			}

		}
	}

	/**
	 * Builds the BusinessObject from the request entity. The selected field names and related
	 * entities are collected first. The parent type comes from the "businessObject" abstract
	 * definition. The object's type, display name and attributes are then looked up, its field
	 * records are fetched, and only the selected fields are kept, with child fields for related
	 * entities.
	 */
	private static BusinessObject handleBusinessObject(IData body, InteractionMetadata metadata, String connectionName, boolean isSOAP)
			throws ServiceException {
		IDataMap map = new IDataMap(body);
		String businesObjectName = map.getAsString("name");
		BusinessObject businessObject = new BusinessObject();
		businessObject.setBusinessObjectName(businesObjectName);
		IDataMap fieldsMap = new IDataMap();
		IData[] fields = map.getAsIDataArray("fields");
		// At least one selected field is required; a missing or empty "fields" array fails with
		// 0503.0562.
		if (fields == null || fields.length == 0) {
			String serviceName = serviceNode.getNSName().getNodeName().toString();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0562", new String[] {serviceName, businesObjectName});

			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0562", new String[] {serviceName, businesObjectName})
					.getMessage();
			throw new ServiceException(msg);
		}

		// Only the field names are used later as a filter. When two fields share a name, the later
		// one replaces the earlier.
		for (IData data : fields) {
			String name = ValuesEmulator.getString(data, "name");
			fieldsMap.put(name, data);
		}
		// Related entities are keyed by entity name, and each maps to its own field names. The
		// whole map is stored under the "relatedEntities" key beside the plain field names.
		IData[] relatedEntities = map.getAsIDataArray("relatedEntities");
		if (relatedEntities != null) {
			Map<String, IDataMap> relatedEntity = new HashMap<String, IDataMap>();
			for (IData entity : relatedEntities) {
				IDataMap enFieldMap = new IDataMap();
				String enName = ValuesEmulator.getString(entity, "name");
				IData[] enFields = new IDataMap(entity).getAsIDataArray("fields");
				if (enFields != null) {
					for (IData data : enFields) {
						String name = ValuesEmulator.getString(data, "name");
						enFieldMap.put(name, data);
					}
				}
				relatedEntity.put(enName, enFieldMap);
			}
			fieldsMap.put("relatedEntities", relatedEntity);
		}
		
		// The connector type string tells the proxy calls which connector family to query.
		String connectorType = "REST";
		if (isSOAP) {
			connectorType = "SOAP";
		}
		List<IData> abstractData = metadata.getAbstractDefinitions();
		String[] parentType = null;
		String boPath = null;
		// The first definition with lookupType "businessObject" supplies the parent type and the
		// path that is stored on the result.
		for (IData abs : abstractData) {
			String abscontext = ValuesEmulator.getString(abs, "context");
			String lookupType = ValuesEmulator.getString(abs, "lookupType");
			if ("businessObject".equals(lookupType)) {
				parentType = ValuesEmulator.getStringArray(abs, "type");
				boPath = ValuesEmulator.getString(abs, "path");
				break;
			}
		}
		// No such definition means the interaction cannot take an entity; this fails with
		// 0503.0559.
		if (parentType == null) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0559", new String[] {serviceNode.getNSName().toString(), "entity",
					interactionId});

			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0559", new String[] {NodeUpdateHandler.name, "entity", interactionId})
					.getMessage();
			throw new ServiceException(errMsg);
		}
		IData input = IDataFactory.create();
		ValuesEmulator.put(input, "connectionAlias", connectionName);
		ValuesEmulator.put(input, "serviceName", domainId);
		ValuesEmulator.put(input, "interactionName", interactionId);
		ValuesEmulator.put(input, "type", parentType[0]);
		IData[] entityRecords = null;
		try {
			// Lists business objects of the parent type for this connection, service and
			// interaction. Any exception becomes 0503.0560.
			entityRecords = CloudStreamsProxy.getBusinessObjects(input, connectorType);
		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0560", new String[] {serviceNode.getNSName().toString()}, e);

			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0560", new String[] {NodeUpdateHandler.name}).getMessage();
			throw new ServiceException(errMsg);
		}
		String boType = null;
		String displayName = null;
		IData[] attributes = null;
		// The entity whose name equals the requested object name supplies type, display name and
		// attributes. If none matches, all three stay null and the "type" key is left out of the
		// next query.
		for (IData entity : entityRecords) {
			String name = ValuesEmulator.getString(entity, "name");
			if (businesObjectName.equals(name)) {
				boType = ValuesEmulator.getString(entity, "type");
				displayName = ValuesEmulator.getString(entity, "displayName");
				attributes = (IData[]) ValuesEmulator.get(entity, "attributes");
				break;
			}
		}
		// A fresh input is built for the field query. It is then reused and partly overwritten for
		// each related-entity query below, so connectionAlias, serviceName and the parent's
		// attributes carry over.
		input = IDataFactory.create();
		ValuesEmulator.put(input, "connectionAlias", connectionName);
		ValuesEmulator.put(input, "serviceName", domainId);
		ValuesEmulator.put(input, "interactionName", interactionId);
		ValuesEmulator.put(input, "businessObjectName", businesObjectName);
		ValuesEmulator.put(input, "parentType", parentType[0]);
		ValuesEmulator.put(input, "attributes", attributes);
		if (boType != null) {
			ValuesEmulator.put(input, "type", boType);
		}
		IData[] records = null;
		try {
			records = CloudStreamsProxy.getBusinessObjectFields(input, connectorType);
		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0560", new String[] {serviceNode.getNSName().toString()}, e);

			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0560", new String[] {NodeUpdateHandler.name}).getMessage();
			throw new ServiceException(errMsg);
		}
		Set<String> keys = fieldsMap.keySet();
		IDataMap relatedEnts = (IDataMap) fieldsMap.get("relatedEntities");
		Set<String> relatedKeys = null;
		if (relatedEnts != null)
			relatedKeys = relatedEnts.keySet();
		List<IData> businessParams = new ArrayList<IData>();
		List<BusinessParameterData> businessParamsList = new ArrayList<BusinessParameterData>();
		// The result follows the order of the returned records, not the request. Selected names
		// that the proxy does not return are dropped without error.
		for (IData record : records) {
			String fname = ValuesEmulator.getString(record, "fieldName");
			if (keys.contains(fname)) {
				businessParams.add(record);
				BusinessParameterData param = new BusinessParameterData(record);
				businessParamsList.add(param);
			} else if (relatedKeys != null && relatedKeys.contains(fname)) {
				BusinessParameterData param = new BusinessParameterData(record);
				IData relationShip = (IData) ValuesEmulator.get(record, "relationship");
				String relatedEntityName = ValuesEmulator.getString(record, "relatedTo");
				String type = ValuesEmulator.getString(record, "type");
				BusinessObjectRelationshipData relationshipObj = new BusinessObjectRelationshipData(relationShip);
				param.setBoRelationship(relationshipObj);
				IDataMap selectedEntityFields = (IDataMap) relatedEnts.get(fname);
				// Each related lookup sets businessObjectName, parentType and type again, so
				// values from an earlier related entity do not carry into the next one.
				ValuesEmulator.put(input, "businessObjectName", relatedEntityName);
				ValuesEmulator.put(input, "parentType", parentType[0]);
				ValuesEmulator.put(input, "type", type);
				IData[] childrecords = null;
				try {
					childrecords = CloudStreamsProxy.getBusinessObjectFields(input, connectorType);
				} catch (Exception e) {
					ICloudStreamsLogger.cloudServiceLogger.error("0503.0560", new String[] {serviceNode.getNSName().toString()}, e);

					String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0560", new String[] {NodeUpdateHandler.name})
							.getMessage();
					throw new ServiceException(errMsg);
				}
				List<BusinessParameterData> relatedBusinessParamsList = new ArrayList<BusinessParameterData>();
				Set<String> relatedFieldsNames = selectedEntityFields.keySet();
				for (IData child : childrecords) {
					String ename = ValuesEmulator.getString(child, "fieldName");
					if (relatedFieldsNames.contains(ename)) {
						BusinessParameterData childParam = new BusinessParameterData(child);
						relatedBusinessParamsList.add(childParam);
					}
				}
				param.setRecordList(relatedBusinessParamsList);
				businessParamsList.add(param);
			}
		}
		// boPath comes from the abstract definition. displayName and boType may be null when no
		// matching entity was found.
		businessObject.setParameters(businessParamsList);
		businessObject.setBusinessObjectPath(boPath);
		businessObject.setBusinessObjDisplayName(displayName);
		businessObject.setBusinessObjectType(boType);

		return businessObject;
	}

	/**
	 * For REST nodes the header and parameter arrays come from updateNode; for SOAP nodes they are
	 * rebuilt here from the metadata, using the IN context for headers. Both arrays are written to
	 * the node's model. Then the matching handler's update runs, and only the REST one also
	 * receives the request parsing and response serialization types.
	 */
	private static void updateNodeSignature(InteractionMetadata metadata, CloudstreamServiceNode node, boolean isSOAP,
			String reqParsingType, String resSerializationType, CustomHeader[] headersArray, CustomParameter[] parametersArray)
			throws Exception {

		if (isSOAP) {
			headersArray = ServiceNodeUtils.getContextHeadersFromMetaData(MappingsModel.CONTEXT.IN, metadata);
			parametersArray = ServiceNodeUtils.getParametersFromMetaData(metadata);
		}

		node.getServiceNodeModel().getCustomInputDocTypes();
		node.getServiceNodeModel().getCustomOutputDocTypes();

		// These calls replace any headers and parameters the model held before, including with
		// null when the REST path produced none.
		node.getServiceNodeModel().setCustomInputHeaders(headersArray);
		node.getServiceNodeModel().setCustomParameters(parametersArray);

		if (!isSOAP) {
			RESTServiceNodeHandler.getInstance().update(metadata, node, reqParsingType, resSerializationType);
		} else {
			SOAPServiceNodeHandler.getInstance().update(metadata, node);
		}
	}

}
