/*
 * Answers metadata lookups for CloudStreams connectors on behalf of pipeline services: it lists a
 * connection's services and interactions, lists and describes business objects, describes and
 * lists schema document types, runs formatters, lists the dependents of lookup specifications and
 * resolves options-list lookups. Most public methods read their inputs from an IData pipeline and
 * resolve a connector ID and provider name, either from a connection alias or from inline values.
 * They then find a lookup service reference in the connector model, check its specification with
 * validateLookupService, invoke it through Service.doInvoke and, when a data dictionary loads,
 * pass the records through it. The class keeps no state between calls; shared data comes from
 * CloudStreamsProviderManager.getInstance() and Namespace.current().
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.cdk.api.HandlersUserOptions;
import com.zallador.cloudstreams.client.common.FormatterType;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InteractionStyle;
import com.zallador.cloudstreams.client.common.InteractionWrapper;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.MultiInteraction;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.zallador.cloudstreams.client.common.SOAPInteractionMetadata;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.SchemaUtils;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.client.common.util.WrapperType;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.dd.CloudStreamsConnectorDictionary;
import com.zallador.cloudstreams.dd.DataDictionaryHandler;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.RelationTypeFilter;
import com.zallador.cloudstreams.metadata.handler.model.AbstractObjectType;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;
import com.zallador.cloudstreams.metadata.handler.model.LookupType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPServiceType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamServiceManager;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.dispatcher.formatters.CloudStreamsFormatter;
import com.zallador.cloudstreams.ns.dispatcher.formatters.FormatterFactory;
import com.zallador.cloudstreams.plm.CloudStreamsProvider;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.cloudstreams.util.CloudStreamUtil;
import com.zallador.cloudstreams.util.ServiceUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * All members are static and the class declares no fields, so concurrent callers share only what
 * the provider manager, connection managers and namespace hold.
 */
public class CloudstreamInteractionMetadataService {

	/**
	 * Maps each value accepted for listDependents' "type" input to the specification whose
	 * dependents are listed. A constant name must match the input exactly, because listDependents
	 * resolves it with valueOf.
	 */
	private enum DependentTypesEnum {
		
		FORMATTER ("wm.cloudstreams.service.common.lookup.specs:formatterSpec" ),
		
		MAP_SERVICE ("wm.cloudstreams.service.common.lookup.specs:mapServiceSpec"); 
		
		/**
		 * Full namespace name of the specification, in "folder:name" form, passed to
		 * ISServiceProxy.getNodeDependents.
		 */
		private String specification;
		
		private DependentTypesEnum(String specification) {
			
			this.specification = specification;
		}
		
		public String getSpecification() {
			
			return specification;
		}

	}
	/**
	 * Reads the required connectionAlias, loads the connector model behind it and writes one
	 * servicesInfo entry per model service, holding name, displayName and description in model
	 * order. A model with no services yields an empty array. Any failure is rethrown as
	 * DetailedServiceException carrying the alias and the cause's localized message, with the
	 * cause attached.
	 */
	public static void listServices(IData pipeline) throws DetailedServiceException {

		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,"connectionAlias");

		try {

			CloudStreamsConnectorType providerInstance = getCloudstreamProviderType(connectionAlias);
			List<ServiceType> servicesList = providerInstance.getServices();
			// The array is sized from the list and filled by index i, so the entry order matches
			// getServices().
			IData[] servicesInfo = new IData[servicesList.size()];

			int i = 0;
			for (ServiceType serviceType : servicesList) {
				servicesInfo[i] = IDataFactory.create();
				IDataCursor servicesInfoCursor = servicesInfo[i].getCursor();
				IDataUtil.put(servicesInfoCursor, "name", serviceType.getName());
				IDataUtil.put(servicesInfoCursor, "displayName", serviceType.getDisplayName());
				IDataUtil.put(servicesInfoCursor, "description", serviceType.getDescription());
				// Each per-service cursor is released once its three keys are written; the entry
				// itself is kept in the array.
				servicesInfoCursor.destroy();
				i++;
			}
			IDataUtil.put(pipelineCursor, "servicesInfo",servicesInfo);
			pipelineCursor.destroy();
			return;
		} catch (Exception e) {
			// connectionAlias is in scope here because it is read before the try, so an unknown
			// alias still appears in the message.
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0101", new String [] { connectionAlias, e.getLocalizedMessage() }).getMessage(),e);
		}
	}

	/**
	 * Resolves the connection node for the alias to get its provider name and connector ID, then
	 * asks the provider manager for that connector's model. Errors from either lookup propagate to
	 * the caller, which wraps them.
	 */
	private static CloudStreamsConnectorType getCloudstreamProviderType(String connectionAlias)
			throws DetailedException, Exception {

		String providerName = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias)
				.getProviderName();
		String connectorID = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias)
				.getConnectorID();
		return CloudStreamsProviderManager.getInstance()
				.getConnectorModel(providerName, connectorID);

	}


	/**
	 * Get the interaction and its metadata based on the type of interaction
	 *
	 * @param pipeline
	 *            {@link IData}
	 * @throws DetailedServiceException
	 */

	public static void getAllInteractions(IData pipeline) throws DetailedServiceException {
		// Only the exact string "true" selects the dynamic path; null, empty, "TRUE" or any other
		// value falls through to the static model listing in getInteractions_old.
		String isDynamicList = ValuesEmulator.getString(pipeline, "isDynamicList");
		if (StringUtil.isEmpty(isDynamicList) || !"true".equals(isDynamicList)) {
			getInteractions_old(pipeline);
			return;
		}
		// Logs the whole pipeline at trace level with message code 0503.0260, the same code used
		// for the folder traces below.
		String msg = String.format("Snapshot of the pipeline during listService call %s",pipeline);
		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[] { msg });
	 	String wsdlUrl = ValuesEmulator.getString(pipeline, "wsdlUrl");
		String wsdlString = ValuesEmulator.getString(pipeline, "wsdlString");

		// With neither a WSDL URL nor WSDL text there is nothing to parse, so the static listing
		// is used. Its DetailedServiceException is wrapped once more, keeping it as the cause.
		if (StringUtil.isEmpty(wsdlUrl) && StringUtil.isEmpty(wsdlString)) {
			
			try {
				getInteractions_old(pipeline);
			} catch (Exception e) {
				throw new DetailedServiceException(e.getLocalizedMessage(), e);
			}
		} else {
			try {
				// Server.inILive() decides how folderName is adjusted: updateNSname appends the
				// service's document model name to the folder the caller gave, while
				// updateDoctypePkg replaces folderName and also sets packageName. The adjustment
				// runs before createAndGetOperation so that call receives the updated pipeline.
				boolean inILive = Server.inILive();
				if(inILive) {
					updateNSname(pipeline);
				}else {
					updateDoctypePkg(pipeline);
				}
				SOAPOperationMetadata.createAndGetOperation(pipeline);
			} catch (Exception e) {
				throw new DetailedServiceException(e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Finds the model services whose name equals serviceName exactly and keeps only
	 * SOAPServiceType instances. For each one it writes the document model's nsName as folderName
	 * and the doc types package from the connector resource type as packageName. For example, a
	 * SOAP service "Orders" whose document model nsName is "orders.docs" sets folderName to
	 * "orders.docs". With no matching SOAP service the pipeline is left unchanged.
	 */
	private static void updateDoctypePkg(IData pipeline) throws CloudStreamsConnectorException, Exception {
		String serviceName = ValuesEmulator.getString(pipeline, "serviceName");
		String providerName = ValuesEmulator.getString(pipeline,"providerName");
	 	String connectorID = ValuesEmulator.getString(pipeline,"connectorID");
	 	// providerName and connectorID come from the pipeline as given; getModel fails if no
	 	// connector info exists for them.
	 	CloudStreamsConnectorType connectorModel = getModel(providerName, connectorID);
	 	connectorModel.getServices()
	 		.stream()
	 		.filter(n -> n.getName().equals(serviceName))
	 		.filter(SOAPServiceType.class::isInstance)
	 		.map(SOAPServiceType.class::cast)
			.map(n -> n.getDocumentModel())
			.forEach(n -> {
				 ValuesEmulator.put(pipeline, "folderName", n.getNsName());
				 // "." stands for the connector's provider package, as its doc type info reads it
				 String pkg = CloudStreamsProviderManager.getInstance().getConnectorResourceType(connectorID).getDocumentTypeInfo(serviceName).getDoctypesPackage();
				 ValuesEmulator.put(pipeline, "packageName", pkg);
				 ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[] { "Updated folder as " + n.getNsName() +" and package name as  "+ pkg + " for " + serviceName});
			});
	
	}
	
	/**
	 * Returns the connector model for the provider and connector ID. If the manager has no
	 * connector info, it throws a plain Exception whose message carries the connector ID.
	 */
	private static CloudStreamsConnectorType getModel(String providerName, String connectorID)
			throws com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException, Exception {
		ConnectorInfo connectorInfo = null;
		connectorInfo = CloudStreamsProviderManager.getInstance().getConnectorInfo(providerName, connectorID);
		if (connectorInfo == null) {
			throw new Exception("Could not retrieve the connector info for this connector Id: " + connectorID);
		}
		return CloudStreamsProviderManager.getInstance().getConnectorModel(connectorInfo);
	}
	
	/**
	 * In the iLive case, appends the matching service's document model nsName to the caller's
	 * folderName. Only the first service with an equal name is used, and that service must be a
	 * SOAPServiceType or the cast fails. folderName must be present whenever a service matches,
	 * because concat is called on it. If no service matches, folderName is left as the caller set
	 * it.
	 */
	private static void updateNSname(IData pipeline)
			throws com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException, Exception {
	String folderName = ValuesEmulator.getString(pipeline, "folderName");
	String providerName = ValuesEmulator.getString(pipeline,"providerName");
 	String connectorID = ValuesEmulator.getString(pipeline,"connectorID");
	String serviceName = ValuesEmulator.getString(pipeline, "serviceName");
		ConnectorInfo connectorInfo = null;
		connectorInfo = CloudStreamsProviderManager.getInstance().getConnectorInfo(providerName, connectorID);
		if (connectorInfo == null) {
			throw new Exception("Could not retrieve the connector info for this connector Id: " + connectorID);
		}
		CloudStreamsConnectorType connectorModel = null;
		connectorModel = CloudStreamsProviderManager.getInstance().getConnectorModel(connectorInfo);

		List<ServiceType> services = connectorModel.getServices();
		for (ServiceType serviceType : services) {
			if (serviceType.getName().equals(serviceName)) {
				DocumentModelType documentModel = ((SOAPServiceType) serviceType).getDocumentModel();
				String nsName = documentModel.getNsName();
				ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[] { "Folder name to append: " + folderName});
				ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[] { "NSName to append after folder name: " + nsName});
				// Joins with a dot, for example folder "myFolder" and nsName "docs" give
				// "myFolder.docs".
				folderName = folderName.concat(".")
						.concat(nsName);
				ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[] { "Folder name after appending: " + folderName});
				ValuesEmulator.put(pipeline, "folderName", folderName);
				// Stops after the first match, so a later service with the same name is not
				// applied.
				break;
			}
		}
		
	}
	
	/**
	 * Builds the static interaction listing for a service. The connector comes either from a
	 * connection alias or, when the alias is absent or is the literal "$connectionAlias", from
	 * inline connectorID, providerName and connectionType values. The listing from the provider
	 * manager is stored under "service". Any failure, including the checks made here, is rethrown
	 * as DetailedServiceException with the cause kept.
	 */
	private static void getInteractions_old(IData pipeline) throws DetailedServiceException {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = IDataUtil.getString(pipelineCursor, "connectionAlias");
		String serviceName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor, "serviceName");
		// operationTypeFilter is optional and may be null; it goes to the InteractionTypeFilter
		// constructor unchanged.
		String operationTypeFilter[] = IDataUtil.getStringArray(pipelineCursor, "operationTypeFilter");
		// The cursor is released early; the remaining reads go through ValuesEmulator on the
		// pipeline itself.
		pipelineCursor.destroy();
		try {
			
			// Both of these defaults are replaced in each branch below; connectionType stays null
			// only until a branch sets it.
			String connectorID = "";
			String providerName = "";
			String connectionType = null;
			
			// The literal "$connectionAlias" is treated the same as a missing alias, so it is
			// never looked up as a connection name.
			if(!StringUtil.isEmpty(connectionAlias) && !"$connectionAlias".equals(connectionAlias)) {
				CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
				providerName = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias).getProviderName();
				connectorID = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias).getConnectorID();
				connectionType = connectionDataNode.getConnectionType();
			}else {
			//get the connectorID. This is only available with inline connectionData
			 connectorID = ValuesEmulator.getString(pipeline, "connectorID");
			 // In the inline case connectorID is mandatory; null and "" both raise the error.
			 if(connectorID == null || "".equals(connectorID)) {
			 	throw new DetailedException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0513").getMessage());
			 }
			 
			 providerName = ValuesEmulator.getString(pipeline, "providerName");
			 // A missing providerName is derived from the connector ID. If no provider owns that
			 // ID, the ServiceException thrown here is caught below and wrapped.
			 if (providerName == null || "".equals(providerName)) {
				CloudStreamsProvider providerModel = CloudStreamsProviderManager.getInstance().getProviderFromConnectorID(connectorID);
				if(providerModel == null) {
					throw new ServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0440", new String[] { connectorID }).getMessage());
				}
				providerName = providerModel.getProviderName();
			 }
			 connectionType = ValuesEmulator.getString(pipeline, "connectionType");
			 // Only a null connectionType is replaced with sagcloud; an empty string is passed on
			 // unchanged.
			 if (connectionType == null) {
				 connectionType = ConnectionType.sagcloud.toString();
			 }
			}
			
			// The filter combines the requested operation types, the connection type and a map
			// relation filter built for that same connection type.
			InteractionTypeFilter interactionFilter = new InteractionTypeFilter(operationTypeFilter);
			interactionFilter.setConnectionType(connectionType);
			interactionFilter.addRelationFilter(RelationTypeFilter.createMapFilter(connectionType));
			IData serviceModel = CloudStreamsProviderManager.getInstance().getServiceInteractions(providerName, connectorID, serviceName, interactionFilter);
			ValuesEmulator.put(pipeline, "service", serviceModel);
		}catch(Exception ex) {
			throw new DetailedServiceException(ex.getLocalizedMessage(),ex);
		}

	}

	

	/**
	 * This service would return the required metadata-details
	 * of the interaction name provided.
	 * @param  providerName: represents the provider or system
	 * @param  connectorID: represents the connectorID of a system
	 * @param  serviceName: represents the service for which we are fetching the interactionName metadata
	 * @param  interactionName: represents the interaction name for which metadata is required
	 * @param  type: represents the type of service for which we are fetching the interactionName metadata
	 *           allowed values are "REST" and "SOAP"
	 * @param  interactionFilter: the filter applied when reading the service interactions
	 * @return InteractionMetadata: Metadata of the interaction which includes global mappings and global lookups.
	 */

	public static InteractionMetadata getInteractionMetadata(String providerName, String connectorID, String serviceName,
			String interactionName, String type, InteractionTypeFilter interactionFilter) {

		// Returns null without any lookup when any of the five string arguments is null, empty or
		// blank.
		if (StringUtil.isNullEmptyOrBlankString(providerName) || StringUtil.isNullEmptyOrBlankString(connectorID)
				|| StringUtil.isNullEmptyOrBlankString(serviceName)
				|| StringUtil.isNullEmptyOrBlankString(interactionName) || StringUtil.isNullEmptyOrBlankString(type)) {
			return null;
		}
		try {
			CloudStreamsProvider providerFromConnectorID = CloudStreamsProviderManager.getInstance()
					.getProviderFromConnectorID(connectorID);
			// The interactions are read through the provider that owns the connector ID, using the
			// caller's filter.
			IData interactions = providerFromConnectorID.getServiceInteractions(connectorID, serviceName,
					interactionFilter);
			IDataMap interactionsMap = new IDataMap(interactions);
			// type is compared case-insensitively: "SOAP" searches "operations" and "REST"
			// searches "resources"; any other value finds nothing and ends in null.
			if (type.equalsIgnoreCase("SOAP")) {
				IData[] operations = interactionsMap.getAsIDataArray("operations");
				for (IData operation : operations) {
					IDataMap operationMap = new IDataMap(operation);
					String name = operationMap.getAsString("name");
					// The first entry whose name equals interactionName ignoring case wins; for
					// example "createuser" matches an operation named "CreateUser".
					if (interactionName.equalsIgnoreCase(name)) {
						// The global mappings and lookups come from the whole interactions map,
						// not from the single operation, with the source set to SOAP.
						return new SOAPInteractionMetadata(operation, CloudstreamsCommonMetadataService.getGlobalMappings(interactionsMap, MappingsModel.SOURCE.SOAP), CloudstreamsCommonMetadataService.getGlobalLookups(interactionsMap, MappingsModel.SOURCE.SOAP));
					}
				}
			} else if (type.equalsIgnoreCase("REST")) {
				IData[] resources = interactionsMap.getAsIDataArray("resources");
				for (IData resource : resources) {
					IDataMap resourceMap = new IDataMap(resource);
					String name = resourceMap.getAsString("name");
					if (interactionName.equalsIgnoreCase(name)) {
						// Same as the SOAP branch, with REST as the mapping and lookup source.
						return new RESTInteractionMetaData(resource, CloudstreamsCommonMetadataService.getGlobalMappings(interactionsMap, MappingsModel.SOURCE.REST), CloudstreamsCommonMetadataService.getGlobalLookups(interactionsMap, MappingsModel.SOURCE.REST));
					}
				}
			}
		} catch (com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException e) {
			// Only connector exceptions from the provider layer are logged and turned into null;
			// other runtime exceptions reach the caller.
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0280",
					new String[] { interactionName, type, serviceName, connectorID, providerName }, e);
			return null;
		}

		// Reached when no entry carries the requested name or the type is neither SOAP nor REST.
		return null;
	}

	/**
	 * This service would return the required metadata-details
	 * of the sub interaction names provided in cloudServiceNode or userOptions.
	 * @param  cloudServiceNode: represents the cloudstream service node.
	 * @param  connectionDataNode: represents the cloudstream connection node,
	 *  could be null.
	 * @param  userOptions: represents the user options,
	 *  could be null.
	 * @return InteractionMetadata: Metadata of the interaction which includes global mappings and global lookups.
	 */
	public static HashMap<String,InteractionMetadata> getSubInteractionMetadata(CloudstreamServiceNode cloudServiceNode, CloudstreamConnectionDataNode connectionDataNode,
			HandlersUserOptions userOptions) throws Exception {
		// The returned map is always non-null. It stays empty unless the service node and user
		// options are present, the options use the MULTI_INTERACTION style and carry a
		// MultiInteraction.
		HashMap<String,InteractionMetadata> subInteractionMetadata = new HashMap<String, InteractionMetadata>();
		if (cloudServiceNode != null && userOptions != null && InteractionStyle.MULTI_INTERACTION == userOptions.getInteractionStyle() 
				&& userOptions.getMultiInteraction() != null) {
			String connectorID = null;
			String providerName = null;
			String connectionType;
			// Without a connection node, the connector comes from the service node, the provider
			// from its connector ID, and the connection type defaults to sagcloud.
			if (connectionDataNode == null) {
				connectorID = cloudServiceNode.getConnectorID();
				providerName = CloudStreamsProviderManager.getInstance().getProviderFromConnectorID(connectorID).getProviderName();
				connectionType = ConnectionType.sagcloud.toString();
			} else {
				connectorID = connectionDataNode.getConnectorID();
				providerName = connectionDataNode.getProviderName();
				connectionType = connectionDataNode.getConnectionType();
			}
			MultiInteraction multiInteraction = userOptions.getMultiInteraction();
			Set<String> abstractObjectNames = multiInteraction.getAbstractObjectNames();
			// Walks each abstract object's list of interaction wrappers; the same interaction name
			// can occur under several objects.
			for (String abstractObjectName : abstractObjectNames) {
				LinkedList<InteractionWrapper> list = multiInteraction.getList(abstractObjectName);
				for (InteractionWrapper interactionWrapper : list) {
					// A name already present as a key is skipped, even when its stored value is
					// null, so each interaction is looked up at most once per call.
					if (subInteractionMetadata.containsKey(interactionWrapper.getInteractionName())) {
						continue;
					}
					// A fresh filter per lookup includes hidden interactions and adds the map
					// relation filter for the resolved connection type.
					InteractionTypeFilter interactionFilter = new InteractionTypeFilter();
					interactionFilter.addRelationFilter(RelationTypeFilter.createMapFilter(connectionType));
					interactionFilter.setIncludeHidden(true);
					// The service type's subtype is passed as the REST or SOAP type; a failed
					// lookup stores null under the interaction name.
					subInteractionMetadata.put(interactionWrapper.getInteractionName(), getInteractionMetadata(providerName, connectorID,
							cloudServiceNode.getServiceNodeModel().getServiceName(), interactionWrapper.getInteractionName(), cloudServiceNode.getServiceType()
									.getSubtype(), interactionFilter));
				}
			}
			return subInteractionMetadata;
		}
		return subInteractionMetadata;
	}

/**
 * This service would fetch list of business objects supported
 * for provided connectionAlias and serviceName.
 * @param serviceName
 * @param connectionAlias
 * @param connectorID
 * @param records
 *            : list of business objects
 */
	public static void businessObjectList(IData pipeline) throws DetailedServiceException {

		// Lists the business objects of one abstract object. The required "type" input names it,
		// and only the part after the first colon is used. The "boList" lookup service found in
		// the connector model is checked against the connector type's specification and invoked on
		// the pipeline; the records it leaves there are then passed to the data dictionary if one
		// loads.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = ValuesEmulator.getString(pipeline, "connectionAlias");
		String serviceName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,"serviceName");
		String connectorId = ValuesEmulator.getString(pipeline, "connectorID");
		String abstractObjectName = getAbstractObjNameByType(pipelineCursor, "type");

		try {

			String connectionType = null;
			// A non-empty connectionAlias wins over any connectorID input. The connectorID input
			// is used only when the alias is missing or empty; if both are absent, the call fails.
			if (connectionAlias != null && !connectionAlias.isEmpty()) {

				CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager
						.getConnectionDataNode(connectionAlias);

				connectorId = connectionDataNode.getConnectorID();
				connectionType = connectionDataNode.getConnectionType();

			} else if (connectorId == null) {
				throw new DetailedServiceException(ICloudStreamsLogger.CONNECTION_LOG_RES
						.newMessage("0504.0029", new String[] { "connectionAlias" }).getMessage());
			}
			// connectionType is written before the lookup service runs, so that service sees it;
			// without an alias it is sagcloud.
			ValuesEmulator.put(pipeline, "connectionType",connectionType != null ? connectionType : "sagcloud");
			CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance().getProviderFromConnectorID(connectorId);
			String providerName = provider.getProviderName();

			String serviceReference = getBusinessObjectServiceReference(serviceName,connectorId, providerName,"boList", abstractObjectName);
			// A null reference means the abstract object has no "boList" lookup in the model.
			if (serviceReference == null) {
				throw new CloudStreamsConnectorException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0384",new String[] { abstractObjectName }).getMessage());
			}
			ConnectorInfo cInfo =  provider.getConnectorInfo(connectorId);
			String connectorType = cInfo.getConnectorType();
			// For a connector type other than SOAP or REST the specification is null, and
			// validateLookupService then only requires that the reference is a service.
			String boListSpec = getBOListSpec(connectorType);
			NSName rdServiceNSName = validateLookupService(serviceReference, boListSpec);
			// The lookup runs on the caller's pipeline, and "records" is read back from that
			// pipeline rather than from doInvoke's return value.
			Service.doInvoke(rdServiceNSName, pipeline);
			pipelineCursor.destroy();
			DataDictionaryHandler handler = new DataDictionaryHandler();
			CloudStreamsConnectorDictionary loadedDictionary = 
					handler.populateConnectorDictionary(cInfo,abstractObjectName);
			// When no dictionary loads, the method returns here and the pipeline stays as the
			// lookup service left it.
			if (loadedDictionary == null) {
				return;
			}
			// The dictionary receives the records the lookup service placed in the pipeline.
			loadedDictionary.businessObjectList(pipeline,(IData[]) ValuesEmulator.get(pipeline, "records"));
			removeInlineConnection(pipeline);
		} catch (Exception e) {

			// The failure is logged with the alias. Only the localized message goes into the
			// thrown exception; the cause is not attached.
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0124",new String[] { connectionAlias, e.getLocalizedMessage() }, e);
			throw new DetailedServiceException(e.getLocalizedMessage());

		}
	}
	/**
	 * The dynamic-object counterpart of businessObjectList. It differs in that the object name
	 * comes from the required "name" input as given, with no colon stripping, the lookup type is
	 * "dboList", the specification is fixed and an unknown connector ID is rejected before the
	 * model is read.
	 */
	public static void dynamicBusinessObjectList(IData pipeline) throws DetailedServiceException {

		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = ValuesEmulator.getString(pipeline, "connectionAlias");
		String serviceName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,"serviceName");
		String connectorId = ValuesEmulator.getString(pipeline, "connectorID");
		// name is required here, so a missing value fails before any connection lookup.
		String dynamicObjectName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,"name");

		try {

			String connectionType = null;
			if (connectionAlias != null && !connectionAlias.isEmpty()) {

				CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager
						.getConnectionDataNode(connectionAlias);

				connectorId = connectionDataNode.getConnectorID();
				connectionType = connectionDataNode.getConnectionType();
				connectionDataNode.getProviderName();


			} else if (connectorId == null) {
				throw new DetailedServiceException(ICloudStreamsLogger.CONNECTION_LOG_RES
						.newMessage("0504.0029", new String[] { "connectionAlias" }).getMessage());
			}
			ValuesEmulator.put(pipeline, "connectionType",connectionType != null ? connectionType : "sagcloud");
			CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance().getProviderFromConnectorID(connectorId);
			// Raised when no provider owns the connector ID; the catch below logs it and rethrows
			// only its message.
			if(provider == null) {
				throw new ServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0440", new String[] { connectorId }).getMessage());
			}
			String providerName = provider.getProviderName();
			String  operation="dboList";
			getBusinessObjectServiceReference(serviceName,connectorId, providerName,operation, dynamicObjectName);
			String serviceReference = getBusinessObjectServiceReference(serviceName,connectorId, providerName,"dboList", dynamicObjectName);
			if (serviceReference == null) {
				throw new CloudStreamsConnectorException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0384",new String[] { dynamicObjectName }).getMessage());
			}

			ConnectorInfo cInfo =  provider.getConnectorInfo(connectorId);
			// This specification does not depend on the connector type.
			String boListSpec = "wm.cloudstreams.service.common.lookup.specs:dboListSpec";
			NSName rdServiceNSName = validateLookupService(serviceReference, boListSpec);
			// As in businessObjectList, the service writes "records" into the caller's pipeline,
			// and the dictionary reads them from there.
			Service.doInvoke(rdServiceNSName, pipeline);
			pipelineCursor.destroy();
			DataDictionaryHandler handler = new DataDictionaryHandler();
			CloudStreamsConnectorDictionary loadedDictionary = 
					handler.populateConnectorDictionary(cInfo,dynamicObjectName);
			if (loadedDictionary == null) {
				return;
			}
			loadedDictionary.businessObjectList(pipeline,(IData[]) ValuesEmulator.get(pipeline, "records"));
			removeInlineConnection(pipeline);
		} catch (Exception e) {

			ICloudStreamsLogger.cloudServiceLogger.error("0503.0124",new String[] { connectionAlias, e.getLocalizedMessage() }, e);
			throw new DetailedServiceException(e.getLocalizedMessage());

		}
	}
	
	/**
	 * Resolves serviceReference in the current namespace and returns its NSName only if the node
	 * is a service. When specificationType is non-null, the service's specification full name must
	 * equal it exactly, and a service with no specification fails. A null specificationType skips
	 * that check. An unresolved name or a node that is not a service raises a different error from
	 * a specification mismatch.
	 */
	static NSName validateLookupService(String serviceReference, String specificationType)
			throws DetailedServiceException {
		NSNode node = Namespace.current().getNode(serviceReference);
		if (node != null) {
			if (node instanceof NSService) {
				NSService serviceNode = (NSService) node;
				NSName serviceSpec = serviceNode.getSpecification();

				// A service without a specification gives a null name, which the check below
				// treats as a mismatch.
				String serviceSpecName = serviceSpec != null ? serviceSpec.getFullName() : null;

				// The mismatch message carries the found specification, the reference and the
				// expected specification, in that order.
				if (specificationType != null && (serviceSpecName == null || !specificationType.equals(serviceSpecName))) {
					throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage("0503.0127", new String[] { serviceSpecName, serviceReference, specificationType })
							.getMessage());
				}
				return node.getNSName();
			}
		}
		throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
				.newMessage("0503.0126", new String[] { serviceReference }).getMessage());
	}
	
	

	/**
	 * Finds the service reference for one lookup type of a named abstract object. It scans the
	 * service's abstract objects of type businessObject or dynamicObject whose name equals
	 * abstractObjName and returns the ref of the first lookup whose type equals lookupType. It
	 * returns null when nothing matches, and callers turn that null into their own error. Model
	 * load failures and unknown service names throw instead.
	 */
	private static String getBusinessObjectServiceReference(String serviceName, String connectorId,
			String providerName, String lookupType, String abstractObjName) throws CloudStreamsConnectorException {
		CloudStreamsConnectorType providerType;
		String serviceReference;
		try {
			// Any failure loading the model is wrapped so this method only throws
			// CloudStreamsConnectorException.
			providerType = CloudStreamsProviderManager.getInstance().getConnectorModel(providerName, connectorId);
		} catch (Exception e) {
			throw new CloudStreamsConnectorException(e);
		}
		ServiceType serviceType = CloudstreamModelAccessor.getService(providerType, serviceName);
		if (serviceType == null) {
			throw new CloudStreamsConnectorException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0383", new String[] { serviceName }).getMessage());
		}
		serviceReference = null;
		List<AbstractObjectType> list = serviceType.getDocumentModel().getAbstractObject();
		for (AbstractObjectType abstractObjectType : list) {
			// Both business and dynamic objects are searched, whatever lookup type is asked for,
			// so the caller's lookupType alone picks the ref.
			if (("businessObject".equals(abstractObjectType.getType())
					|| "dynamicObject".equals(abstractObjectType.getType()))
					&& abstractObjName.equals(abstractObjectType.getName())) {
				List<LookupType> lookupTypes = abstractObjectType.getLookup();
				for (LookupType lookupTypeObj : lookupTypes) {
					// Lookup types are compared case-sensitively, for example "boDescribe" does
					// not match "bodescribe".
					if (lookupType.equals(lookupTypeObj.getType())) {
						return lookupTypeObj.getRef();
					}
				}
			}
		}
		return serviceReference;
	}

	/** This service would return the required metadata-details
	 * of businessObjectDescribe supported
	 * for provided connectionAlias and serviceName.
	 * @param serviceName
	 * @param connectorId
	 * @param connectionAlias
	 */
	public static void businessObjectDescribe(IData pipeline) throws DetailedServiceException {

		// Describes one business object. The lookup is found through the "boDescribe" entry of the
		// abstract object named by "parentType", after its first colon. The result "records" comes
		// from the invoked service's output, goes through the data dictionary when one loads, and
		// is written back to the pipeline. The required "businessObjectName" is only checked for
		// presence here.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = ValuesEmulator.getString(pipeline, "connectionAlias");
		String serviceName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor, "serviceName");
		String connectorId = ValuesEmulator.getString(pipeline, "connectorID");
		CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor, "businessObjectName");
		try {
			String connectionType = null;
			if (connectionAlias != null && !connectionAlias.isEmpty()) {
				CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager
						.getConnectionDataNode(connectionAlias);
				connectorId = connectionDataNode.getConnectorID();
				connectionType = connectionDataNode.getConnectionType();
				connectionDataNode.getProviderName();
			} else if (connectorId == null) {
				throw new DetailedServiceException(ICloudStreamsLogger.CONNECTION_LOG_RES
						.newMessage("0504.0029", new String[] { "connectionAlias" }).getMessage());
			}
			ValuesEmulator.put(pipeline, "connectionType",
					connectionType != null ? connectionType : "sagcloud");
			CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance()
					.getProviderFromConnectorID(connectorId);
			if(provider == null) {
				throw new ServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0440", new String[] { connectorId }).getMessage());
			}
			String providerName = provider.getProviderName();
			// parentType is read only after the connector is resolved, so a missing connection
			// fails before a missing parentType.
			String abstractObjectName = getAbstractObjNameByType(pipelineCursor, "parentType");
			String serviceReference = getBusinessObjectServiceReference(serviceName,
					connectorId, providerName, "boDescribe", abstractObjectName);
			if (serviceReference == null) {
				throw new CloudStreamsConnectorException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0384", new String[] { abstractObjectName }).getMessage());
			}

			IData output = null;
			NSName rdServiceNSName = null;
			// Connector info comes from the manager by provider name and connector ID; its
			// connector type picks the describe specification.
			ConnectorInfo cInfo =  CloudStreamsProviderManager.getInstance().getConnectorInfo(providerName, connectorId);
			String connectorType = cInfo.getConnectorType();
			String boDescribeSpec = getBODescribeSpec(connectorType);
			// For SOAP connectors a mismatch on boDescribeSpecEx is swallowed so the older
			// specification can be tried below. For any other connector type the first error is
			// rethrown.
			try {
				rdServiceNSName = validateLookupService(serviceReference, boDescribeSpec);
			}
			catch (DetailedServiceException dse){
				//ignore and try with older spec
				if (!"SOAP".equals(connectorType)) {
					throw dse;
				}
			}
			//older SOAP based connectors may use the previous describe spec
			if (rdServiceNSName == null && "SOAP".equals(connectorType)) {
				rdServiceNSName = validateLookupService(serviceReference,
						"wm.cloudstreams.service.soap.lookup.specs:boDescribeSpec");
			
			}
			// Unlike the list methods, the describe result is read from doInvoke's returned IData.
			output = Service.doInvoke(rdServiceNSName, pipeline);

			IData[] records = (IData[]) ValuesEmulator.get(output, "records");

			pipelineCursor.destroy();
			DataDictionaryHandler handler = new DataDictionaryHandler();
			CloudStreamsConnectorDictionary loadedDictionary = 
					handler.populateConnectorDictionary(cInfo,abstractObjectName);
			// With no dictionary, the raw records are stored and the inline connection entry is
			// removed before returning.
			if (loadedDictionary == null) {
				ValuesEmulator.put(pipeline, "records", records);
				removeInlineConnection(pipeline);
				return;
			}
			// The dictionary is given the records first, and the same array is then stored under
			// "records".
			loadedDictionary.businessObjectDescribe(pipeline,records);
			ValuesEmulator.put(pipeline, "records", records);
			removeInlineConnection(pipeline);
		} catch (Exception e) {

			ICloudStreamsLogger.cloudServiceLogger.error("0503.0125",new String[] { connectionAlias, e.getLocalizedMessage() }, e);
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
	}	

	/**
	 * Removes the "$connection-ipaas" key from the pipeline; the list and describe methods call it
	 * after a successful lookup so the key does not appear in their output.
	 */
	static void removeInlineConnection(IData pipeline) {
		ValuesEmulator.remove(pipeline, "$connection-ipaas");
	}
	/**
	 * The dynamic-object counterpart of businessObjectDescribe. The object name is the required
	 * "name" input as given, the lookup type is "dboDescribe" and the specification is fixed as
	 * dboDescribeSpec for every connector type.
	 */
	public static void dynamicBusinessObjectDescribe(IData pipeline) throws DetailedServiceException {

		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = ValuesEmulator.getString(pipeline, "connectionAlias");
		String serviceName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor, "serviceName");
		String connectorId = ValuesEmulator.getString(pipeline, "connectorID");
		// businessObjectName is required here as well, though only its presence is checked.
		CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor, "businessObjectName");
		try {
			String connectionType = null;
			if (connectionAlias != null && !connectionAlias.isEmpty()) {
				CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager
						.getConnectionDataNode(connectionAlias);
				connectorId = connectionDataNode.getConnectorID();
				connectionType = connectionDataNode.getConnectionType();
			} else if (connectorId == null) {
				throw new DetailedServiceException(ICloudStreamsLogger.CONNECTION_LOG_RES
						.newMessage("0504.0029", new String[] { "connectionAlias" }).getMessage());
			}
			ValuesEmulator.put(pipeline, "connectionType",
					connectionType != null ? connectionType : "sagcloud");
			CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance()
					.getProviderFromConnectorID(connectorId);
			if(provider == null) {
				throw new ServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0440", new String[] { connectorId }).getMessage());
			}
			String providerName = provider.getProviderName();
			String abstractObjectName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,"name");
			String serviceReference = getBusinessObjectServiceReference(serviceName,
					connectorId, providerName, "dboDescribe", abstractObjectName);
			if (serviceReference == null) {
				throw new CloudStreamsConnectorException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0384", new String[] { abstractObjectName }).getMessage());
			}

			IData output = null;
			NSName rdServiceNSName = null;
			ConnectorInfo cInfo =  provider.getConnectorInfo(connectorId);
			String boDescribeSpec = "wm.cloudstreams.service.common.lookup.specs:dboDescribeSpec";
			try {
				// A failed first check is swallowed and the same specification is checked again
				// below, so any error reaching the caller comes from that second call.
				rdServiceNSName = validateLookupService(serviceReference, boDescribeSpec);
			}
			catch (DetailedServiceException dse){
				//ignore and validate again below
			}
			if (rdServiceNSName == null) {
				rdServiceNSName = validateLookupService(serviceReference,
						"wm.cloudstreams.service.common.lookup.specs:dboDescribeSpec");
			
			}
			output = Service.doInvoke(rdServiceNSName, pipeline);

			// records are read from the service's returned output and stored in the pipeline in
			// both branches below.
			IData[] records = (IData[]) ValuesEmulator.get(output, "records");

			pipelineCursor.destroy();
			DataDictionaryHandler handler = new DataDictionaryHandler();
			CloudStreamsConnectorDictionary loadedDictionary = 
					handler.populateConnectorDictionary(cInfo,abstractObjectName);
			if (loadedDictionary == null) {
				ValuesEmulator.put(pipeline, "records", records);
				removeInlineConnection(pipeline);
				return;
			}
			loadedDictionary.businessObjectDescribe(pipeline,records);
			ValuesEmulator.put(pipeline, "records", records);
			removeInlineConnection(pipeline);
		} catch (Exception e) {

			ICloudStreamsLogger.cloudServiceLogger.error("0503.0125",new String[] { connectionAlias, e.getLocalizedMessage() }, e);
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Lists the sub-interactions of a dynamic object named by the required "name" input, through
	 * its "dboInteractions" lookup checked against dboInteractionSpec. The service's
	 * "subinteractions" output is handed to the dictionary's businessObjectDescribe when one loads
	 * and is then stored under "subinteractions". This method does not call
	 * removeInlineConnection.
	 */
	public static void dynamicBusinessObjectInteractions(IData pipeline) throws DetailedServiceException {

		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = ValuesEmulator.getString(pipeline, "connectionAlias");
		String connectorId = ValuesEmulator.getString(pipeline, "connectorID");
		String serviceName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor, "serviceName");
		try {
			String connectionType = null;
			if (connectionAlias != null && !connectionAlias.isEmpty()) {
				CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager
						.getConnectionDataNode(connectionAlias);
				connectorId = connectionDataNode.getConnectorID();
				connectionType = connectionDataNode.getConnectionType();
			} else if (connectorId == null) {
				throw new DetailedServiceException(ICloudStreamsLogger.CONNECTION_LOG_RES
						.newMessage("0504.0029", new String[] { "connectionAlias" }).getMessage());
			}
			ValuesEmulator.put(pipeline, "connectionType",
					connectionType != null ? connectionType : "sagcloud");
			CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance()
					.getProviderFromConnectorID(connectorId);
			if(provider == null) {
				throw new ServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0440", new String[] { connectorId }).getMessage());
			}
			String providerName = provider.getProviderName();
			String abstractObjectName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,"name");
			String serviceReference = getBusinessObjectServiceReference(serviceName,
					connectorId, providerName, "dboInteractions", abstractObjectName);
			if (serviceReference == null) {
				throw new CloudStreamsConnectorException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0384", new String[] { abstractObjectName }).getMessage());
			}

			IData output = null;
			NSName rdServiceNSName = null;
			ConnectorInfo cInfo =  provider.getConnectorInfo(connectorId);
			String interactionSpec = "wm.cloudstreams.service.common.lookup.specs:dboInteractionSpec";
			try {
				rdServiceNSName = validateLookupService(serviceReference, interactionSpec);
			}
			catch (DetailedServiceException dse){
				//ignore and validate again below
			}
			if (rdServiceNSName == null) {
				rdServiceNSName = validateLookupService(serviceReference,
						"wm.cloudstreams.service.common.lookup.specs:dboInteractionSpec");
			
			}
			output = Service.doInvoke(rdServiceNSName, pipeline);

			// The output key here is "subinteractions", not "records" as in the describe methods.
			IData[] records = (IData[]) ValuesEmulator.get(output, "subinteractions");

			pipelineCursor.destroy();
			DataDictionaryHandler handler = new DataDictionaryHandler();
			CloudStreamsConnectorDictionary loadedDictionary = 
					handler.populateConnectorDictionary(cInfo,abstractObjectName);
			if (loadedDictionary == null) {
				ValuesEmulator.put(pipeline, "subinteractions", records);
				return;
			}
			loadedDictionary.businessObjectDescribe(pipeline,records);
			ValuesEmulator.put(pipeline, "subinteractions", records);
		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0125",new String[] { connectionAlias, e.getLocalizedMessage() }, e);
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
	}
	/**
	 * Reads a required input and strips everything up to and including the first colon. For
	 * example "ns:Account" gives "Account", and "Account" with no colon stays "Account" because
	 * indexOf returns -1 and the substring starts at 0.
	 */
	private static String getAbstractObjNameByType(IDataCursor pipelineCursor, String type)
			throws DetailedServiceException {

		String abstractObjectType = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor, type);
		if (abstractObjectType != null) {
			abstractObjectType = abstractObjectType.substring(abstractObjectType.indexOf(":") + 1,
					abstractObjectType.length());
		}		
		return abstractObjectType;
	}
	
	/**
	 * SOAP and REST each map to their own describe specification. Any other connector type gives
	 * null, which lets validateLookupService accept any service without a specification check.
	 */
	private static String getBODescribeSpec(String connectorType) {
		String boDescribeSpec = null;
		if ("SOAP".equals(connectorType)) {
			boDescribeSpec = "wm.cloudstreams.service.soap.lookup.specs:boDescribeSpecEx";
		} else if ("REST".equals(connectorType)) {
			boDescribeSpec = "pub.cloudstreams.service.restful.specs:boDescribeSpec";
		}
		return boDescribeSpec;
	}	
	
	/**
	 * Same mapping as getBODescribeSpec but for list specifications; an unknown connector type
	 * gives null and thus no specification check.
	 */
	private static String getBOListSpec(String connectorType) {
		String boListSpec = null;
		if ("SOAP".equals(connectorType)) {
			boListSpec = "wm.cloudstreams.service.soap.lookup.specs:boListSpec";
		} else if ("REST".equals(connectorType)) {
			boListSpec = "pub.cloudstreams.service.restful.specs:boListSpec";
		}
		return boListSpec;
	}	

/**
 *	 This method retrieves the document type record   
 *	@param type : doc type string of schema node
 *	@param	inline : subrecord inline will not be resolved
 */
	public static void schemaDoctypeDescribe(IData pipeline) throws DetailedServiceException {
		// A missing document type name fails with an error, while a name that resolves to nothing
		// leaves records null, because convertToRecord returns null for a null record.
		String documentType = ValuesEmulator.getString(pipeline, "type");
		String inlineString = ValuesEmulator.getString(pipeline, "inline");
		// inline defaults to true; only the exact string "false" turns it off.
		boolean inline = true;
		if(inlineString != null && inlineString.equals("false")){
			inline = false;
		}
		if(documentType != null){
			// The node must be a record if it exists, or the cast fails.
			NSRecord node = (NSRecord)Namespace.current().getNode(documentType);
			// When the record carries a schema type name, its local part becomes
			// businessObjectName, for example Account for an Account complex type.
			if(node != null && node.getSchemaTypeName() != null){
				ValuesEmulator.put(pipeline, "businessObjectName",node.getSchemaTypeName().getNCName());
			}
			// Each top-level call starts with an empty visited set.
			IData[] output = convertToRecord(node,new HashSet<NSName>(), inline); 
			ValuesEmulator.put(pipeline, "records", output);
			return;
		}
		throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
				.newMessage("0503.0222", new String[] { documentType }).getMessage());
	}

	/**
	 * Turns a record's fields into field descriptors and recurses into sub-records. recordNameSet
	 * holds the names of the records on the current path; a record already on it returns null, and
	 * its parent then drops that field. Each child gets a copy of the set, so sibling fields may
	 * reuse a type while a type cannot nest inside itself. For example, in document A with a
	 * reference field b back to A, b is dropped when inline is true and becomes a relationship
	 * entry when inline is false.
	 */
	private static IData[] convertToRecord(NSRecord record,Set<NSName> recordNameSet, boolean inline) {
		if (record == null) {
			return null;
		}

		NSName childNsName = null;
		// For a reference the target's name is tracked, so two references to the same document
		// count as the same record.
		if (record instanceof NSRecordRef) {
			childNsName =(NSName) ((NSRecordRef) record).getTargetName();
		} else {
			childNsName =(NSName) record.getNSName();
		}

		if (childNsName != null) {
			if (recordNameSet.contains(childNsName)) {
				return null;
			}
			recordNameSet.add(childNsName);
		}

		List<IData> fields = new ArrayList<IData>();

		for (NSField field : record.getFields()) {

			IData idata = IDataFactory.create();
			IDataCursor cursor = idata.getCursor();

			// To not include *doctype in the file
			if(field.getName().equals("*doctype")){
				continue;
			}

			IDataUtil.put(cursor, "fieldName", field.getName());
			// fieldLabel is the local part of the field's qualified name, while fieldName is the
			// field's own name.
			IDataUtil.put(cursor, "fieldLabel", field.getQName().getNCName());
			IDataUtil.put(cursor, "fieldDimension", field.getDimensions());

			int type = field.getType();
			String wrapperType = null;
			String typeToFill = null;

			// A wrapper type is computed for string and object fields only; for other types it
			// stays null.
			if (type == NSField.FIELD_STRING || type == NSField.FIELD_OBJECT) {
				
				wrapperType = WrapperType.getType(field.getJavaWrapperType()).toString();
		
				// Only fill wrapperType when the type is a solid field
				if (wrapperType != null && type != NSField.FIELD_STRING) {
					IDataUtil.put(cursor, "wrapperType", wrapperType);
				}
			}

			// Distinguish javaType for record, primitive types
			if(field.getContentType() != null) {
				// A declared content type takes precedence. Otherwise record and record-reference
				// fields are reported as "record", string fields as java.lang.String and object
				// fields as their wrapper type; other field types end up with null.
				typeToFill = field.getContentType().getName();
			} else if(type == NSField.FIELD_RECORD || type == NSField.FIELD_RECORDREF){

				// Fill it with type record
				typeToFill = "record";

			} else{

				// Fill it with the java wrapper type
				if(type == NSField.FIELD_STRING){
					typeToFill = "java.lang.String";
				} else {
					typeToFill = wrapperType;
				}

			}

			// nativeType and soapType always carry the same value.
			IDataUtil.put(cursor, "nativeType", typeToFill);
			IDataUtil.put(cursor, "soapType", typeToFill);
			// isRequired is the inverse of the field's optional flag.
			IDataUtil.put(cursor, "isRequired", !field.isOptional());
			IDataUtil.put(cursor, "isNillable", field.isNillable());
			
			// picklist carries the field's allowed string options as returned by SchemaUtils.
			IDataUtil.put(cursor, "picklist", SchemaUtils.getStringOptions(field));

			Name xmlNamespace = field.getXmlNamespace();
			IDataUtil.put(cursor, "xmlNamespace", xmlNamespace != null ? xmlNamespace.toString() : null);

			boolean isRecord = field instanceof NSRecord;

			IDataUtil.put(cursor, "isAbstractType", isRecord);
			if (isRecord) {
				// When inline is off, a record reference is described by name and target instead
				// of being expanded; plain nested records are still expanded.
				if(!inline && field instanceof NSRecordRef){
					IData relationship = IDataFactory.create();
					ValuesEmulator.put(relationship, "name", field.getName());
					ValuesEmulator.put(relationship, "relatedTo", ((NSRecordRef) field).getTargetName());
					ValuesEmulator.put(relationship, "type", ((NSRecordRef) field).getTargetName());
					IDataUtil.put(cursor, "relationship", relationship);
				}
				else{
					// The child receives a copy, so names added while walking this branch do not
					// affect sibling fields.
					IData[] children = convertToRecord((NSRecord) field,new HashSet<NSName>(recordNameSet), inline);
					// A null result means the child closes a cycle, so this field is left out of
					// the output.
					if (children == null) {
						continue;
					}
					IDataUtil.put(cursor, "recordList", children);
				}
			}
			fields.add(idata);
			cursor.destroy();
		}

		// An empty record gives an empty array, not null.
		return fields.toArray(new IData[0]);
	}
	
/**
 * List all document types for given NSName 
 * in <records></records> array of type objectType.
 * objectType - the type, name and display names
 * 
 * @param schemaObject
 *            - Full name of the node for which doctypes need to be
 *            listed
 */
	public static void schemaDoctypeList(IData pipeline) throws DetailedServiceException {
		// Lists the concrete document types offered by the "*doctype" field of the record named by
		// "schemaObject". The result is stored as "records"; it is empty when the record has no
		// such field.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String nodeName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor, "schemaObject");

		List<IData> results  = new java.util.LinkedList<IData>();

		// The node must be a record if it exists; a missing node raises the not-found error.
		NSRecord nsRecord = (NSRecord)Namespace.current().getNode(nodeName);
		if(nsRecord == null){
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0222", new String[] { nodeName }).getMessage());
		}
		schemaDoctypeAccumulator(nsRecord, null, results);

		IData[] records = results.toArray(new IData[0]);

		ValuesEmulator.put(pipeline, "records", records);
	}

	/**
	 * Each string option of the record's "*doctype" field names a document type node. Options
	 * whose node is missing, which lack a schema type name or whose schema type is abstract are
	 * skipped. Every kept option adds an entry with the type's local name, its display string and
	 * the option itself as documentType.
	 */
	private static void schemaDoctypeAccumulator(NSRecord nsRecord,
			String parentTypename, List<IData> results) {
		NSField docTypeField = nsRecord.getFieldByName("*doctype");
		if(docTypeField!= null){
			for(String doctypeOption:docTypeField.getStringOptions()){
				NSRecord doctypeRecord = ((NSRecord)Namespace.current().getNode(doctypeOption));
				if(doctypeRecord == null){
					continue;
				}
				QName qName = doctypeRecord.getSchemaTypeName();

				// Abstract schema types are left out of the list, as are types without a schema type name.
				if(qName == null || isSchemaTypeAbstract(qName)){
					continue;
				}
				IData doctypeEntry = IDataFactory.create();
				// name is the schema type's local part, while documentType keeps the full
				// namespace name from the option.
				ValuesEmulator.put(doctypeEntry, "name", qName.getNCName());  
				ValuesEmulator.put(doctypeEntry, "displayName", qName.toDisplayString());
				ValuesEmulator.put(doctypeEntry, "documentType", doctypeOption);
				results.add(doctypeEntry);
			}
		}
	} 
	

	/**
	 * Reports whether a schema type is declared abstract. Each schema node registered for the
	 * namespace URI is checked for a simple type of that local name, and then for a complex type;
	 * the first abstract one ends the search. A null qName, an empty namespace or an unregistered
	 * namespace gives false.
	 */
	public static boolean isSchemaTypeAbstract(QName qName) {
		boolean isAbstract = false;
		if (qName != null) {
			String typeName = qName.getNCName();
			String namespace = qName.getNamespace();

			if (namespace != null && !namespace.isEmpty()) {
				// Several schema nodes can be registered for one namespace URI, so each of them is
				// checked.
				NSName[] nsNameArray = SchemaRegistry.resolve(namespace);

				if (nsNameArray != null) {
					for (NSName nsName: nsNameArray) {
						if (nsName != null) {
							NSNode nsNode = Namespace.current().getNode(nsName);

							if (nsNode instanceof NSSchema) {
								NSSchema nsSchema = (NSSchema) nsNode;
								SimpleType st = nsSchema.getSimpleType(typeName);

								if (st != null && st.isAbstract()) {
									isAbstract = true;
									break;
								} else {
									// The complex type is checked whenever the simple type is
									// absent or not abstract.
									ComplexType ct = nsSchema.getComplexType(typeName);
									
									if (ct != null && ct.isAbstract()) {
										isAbstract = true;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		return isAbstract;
	}
	
	/*
	 * Call Formatter service with the specified service reference, pass documentoutput from the core service as input and return the formatter output
	 * 
	 * @param formatterType : Formatter information 
	 */
	public static String formatter(FormatterType formatterType, Object document) throws DetailedServiceException {
		// The reference must be a service with the formatter specification; otherwise the error is
		// thrown before any input is built.
		NSName rdServiceNSName = validateLookupService(formatterType.getService(), "wm.cloudstreams.service.common.lookup.specs:formatterSpec");
		String output = "";
		try {
			IData inputPipeline = IDataFactory.create();
			IDataCursor cursor = inputPipeline.getCursor();

			IDataUtil.put(cursor, "document", document);
			// One IData per formatter argument, in list order; no arguments give an empty array.
			IData[] arguments = new IData[formatterType.getArg().size()];
			for (int i = 0; i < arguments.length; i++) {
				arguments[i] = formatterType.getArg().get(i).toIData();
			}
			IDataUtil.put(cursor, "arguments", arguments);
			IDataUtil.put(cursor, "type", formatterType.getType());

			// The formatter service writes into the input pipeline, and the result is read back
			// from it rather than from doInvoke's return value.
			Service.doInvoke(rdServiceNSName, inputPipeline);
			output = ValuesEmulator.getString(inputPipeline, "output");
			cursor.destroy();
		}catch(Exception e) {
			// Any invocation or conversion failure is wrapped with the cause attached.
			throw new DetailedServiceException(e);
		}                     

		return output;
	}

    
    /**
	 * @param pipeline
	 * 			document : documentoutput from the core service 
	 * 			output:  output from the formatter
	 * 
     * @throws DetailedServiceException
     */
    public static void parameterFormatter(IData pipeline) throws DetailedServiceException
    {
    	// Formats the pipeline's "document" with the formatter named by "type", which defaults to
    	// paramFormatter when missing or empty, and stores the text as "output". Without a
    	// document nothing is written.
    	IDataCursor cursor = pipeline.getCursor();
    	cursor.first();
    	IData document  = IDataUtil.getIData(cursor, "document");
    	if(document != null) {
    		IData[] arguments  = IDataUtil.getIDataArray(cursor, "arguments");
    		Properties prop = new Properties();
    		if( arguments != null ) {
	    		for(IData iData : arguments) {
	    			String name = ValuesEmulator.getString(iData, "name");
	    			String value = ValuesEmulator.getString(iData, "value");
	    			// Properties rejects null keys and values, so each argument needs both name
	    			// and value. A later argument with the same name overrides an earlier one.
	    			prop.setProperty(name, value);
	    		}
    		}
    		String output = "";
    		try {
    			String type = ValuesEmulator.getString(pipeline, "type");
    			if( type == null || type.isEmpty() ) {
    				type = "paramFormatter";
    			}
    			// The formatter is built per call from its type name; factory and format errors
    			// are wrapped below.
    			CloudStreamsFormatter formatter = FormatterFactory.createFormatter(type);
    			output = formatter.format(document, prop);
    		
    		}catch(Exception e) {
    			throw new DetailedServiceException(e);
    		}
    		IDataUtil.put(cursor, "output", output);
    	}
    	cursor.destroy();
    }

	/**
	 * List all the service dependents.
	 * @param type
	 * 			required : type of the dependent. type can be FORMATTER or MAP_SERVICE.
	 * @param showAll
	 * 			optional : will show all the dependency, irrespective of level.
	 * @return dependents
	 * 			list of the dependent.    
	 * @throws ServiceException
	 */
	public static void listDependents(IData pipeline) throws ServiceException {

		// Lists the services that depend on the specification chosen by "type". The input must be
		// non-blank and a DependentTypesEnum constant; otherwise a ServiceException is thrown.
		// Each dependent becomes a metadata IData that holds "nsName" right after "name", and the
		// array is stored as "dependents".
		IDataMap pipelineMap = new IDataMap(pipeline);
		String type = pipelineMap.getAsString("type");
		
		boolean hasError = type == null || type.trim().isEmpty();
		
		if (hasError) {
			
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0234", new String [] {"type"}).getMessage();
			throw new ServiceException(message);
		}
		
		// showAll is passed to ISServiceProxy to choose whether every level of dependency is
		// listed.
		boolean showAll = pipelineMap.getAsBoolean("showAll");
		if (!StringUtil.isSupportedEnumType(DependentTypesEnum.class, type)) {
			
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0235", new String [] {type}).getMessage();
			throw new ServiceException(message);
		}
		// The check above makes valueOf safe, so type maps straight to its specification name.
		String specification = DependentTypesEnum.valueOf(type).getSpecification();
		
		Collection<String> dependents = null;
		
		try {
			
			dependents = ISServiceProxy.getNodeDependents(specification, showAll);
			
		} catch (Exception e) {
			// The thrown message names the specification; the original exception is not attached.
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0236", new String [] {specification}).getMessage();
			throw new ServiceException(message);
		}
		
		IData[] dependentsArray = new IData[dependents.size()];
		
		int i = 0;
		for (String dependent: dependents) {
			
			// Each dependent is resolved in the current namespace to get its package, interface
			// and node names.
			NSNode node = Namespace.current().getNode(dependent);
			String sagPackageName = node.getPackage().getName();
			String className = node.getNSName().getInterfaceName().toString();
			String methodName = node.getNSName().getNodeName().toString();
			
			IData metadata = ServiceUtils.processServiceMetadata(sagPackageName, className, methodName);
			IDataCursor metadataCursor = metadata.getCursor();
			
			// Empty metadata gets the dependent's full name as "name", so the nsName insertion
			// below has an anchor.
			if (IDataUtil.size(metadataCursor) == 0) {
				
				IDataUtil.put(metadataCursor, "name", dependent);
			}
			metadataCursor.first("name");
			// nsName is placed directly after "name" in the metadata.
			metadataCursor.insertAfter("nsName", dependent);
			metadataCursor.destroy();
			
			dependentsArray[i++] = metadata;
		}
		
		pipelineMap.put("dependents", dependentsArray);
	}

/*
 * This service used to fetch the lookup option list.   
 * It handles both the soap metadata lookups and dynamic mapping lookups
 * @param lookupName - this is a lookup parameter option like boList, boDescribe etc
 * @param serviceAlias (or) serviceName - service alias corresponds to the alias of the cloudstream service created by the user
 *        and service name corresponds to the connector service that holds the lookup
 * @param interactionName - it is the name of the interaction name
 * @param connectionType - it contains the connection type information
 * @param connectionAlias - this is the connection alias name
 * @param args - arguments required for the lookup service
 * @param record filter - it contains the record filter which can optional help to narrow down search
 * @param locator - it is used for pagination and allows you to specify the starting point (or page) for fetching the list
 * 
 */
	public static final void optionsList (IData pipeline) {
		
		// Prepare input for the options list lookup
		IData optionsListInput = IDataFactory.create();
				
		// Only DetailedServiceException is caught. validateRequiredInputs rewraps every validation
		// failure into one, so those errors are written into optionsListInput and still copied to
		// the pipeline below instead of being thrown.
		try {
			// Validate input
			validateRequiredInputs(pipeline);
			
			// Update input for the options list lookup
			updateOptionsListInput(optionsListInput, pipeline);

			// Fetch the options list
			CloudstreamsCommonMetadataService.optionsList(optionsListInput);
			
		} catch (DetailedServiceException e) {
			// Handle the exception
			CloudstreamsCommonMetadataService.handleException(optionsListInput, e);
		}
		
		// Copy output to the pipeline
		CloudstreamsCommonMetadataService.updatePipeline(pipeline, optionsListInput);
	}
	
	/*
	 * Validates the required input parameters are not null.
	 * @param pipeline
	 * @throws DetailedServiceException
	 */
	private static void validateRequiredInputs(IData pipeline) throws DetailedServiceException {
		
		// Enforces the input rules for options lists. lookupName is required, exactly one of
		// serviceAlias and serviceName must be given, and with serviceName both interactionName
		// and connectionAlias are required. Giving both serviceAlias and serviceName fails with
		// code "Invalid Input"; every other failure gets "Missing Required Input".
		IDataMap pipelineMap = new IDataMap(pipeline);
		
		try {
			if (StringUtil.isNullEmptyOrBlankString(pipelineMap.getAsString("lookupName"))) {
				throw new ServiceException(ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0302",
						new String[] { "lookupName" }).getMessage(InvokeState.getCurrentLocale()));
			}
			
			String serviceAlias = pipelineMap.getAsString("serviceAlias");
			String serviceName = pipelineMap.getAsString("serviceName");
			if (StringUtil.isNullEmptyOrBlankString(serviceAlias) &&
					StringUtil.isNullEmptyOrBlankString(serviceName)) {
				throw new ServiceException(ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0300",
						new String[] { "serviceAlias", "serviceName" }).getMessage(InvokeState.getCurrentLocale()));
			}
			
			// Example: serviceAlias "a.b:svc" together with serviceName "Orders" is rejected here
			// with its own code.
			if (!StringUtil.isNullEmptyOrBlankString(serviceAlias) &&
					!StringUtil.isNullEmptyOrBlankString(serviceName)) {
				DetailedServiceException dse = new DetailedServiceException(ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0305",
						new String[] { "serviceAlias", "serviceName" }).getMessage(InvokeState.getCurrentLocale())); 
				// This code is set before the throw so that the catch block below keeps it rather
				// than replacing it.
				dse.setCode("Invalid Input");
				
				throw dse;
			}
			
			// The alias path needs none of these checks here, because the service node supplies
			// those values later.
			if (!StringUtil.isNullEmptyOrBlankString(serviceName)) {
				
				if (StringUtil.isNullEmptyOrBlankString(pipelineMap.getAsString("interactionName"))) {
					throw new ServiceException(ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0301",
							new String[] { "interactionName", "serviceName" }).getMessage(InvokeState.getCurrentLocale()));
					
				}
				if (StringUtil.isNullEmptyOrBlankString(pipelineMap.getAsString("connectionAlias"))) {
					throw new ServiceException(ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0301",
							new String[] { "connectionAlias", "serviceName" }).getMessage(InvokeState.getCurrentLocale()));
				}
			}
		} catch (ServiceException e) {
			
			// A DetailedServiceException is reused as it is, so a code already set survives; plain
			// ServiceExceptions are wrapped and tagged as missing input.
			DetailedServiceException dse = e instanceof DetailedServiceException ? (DetailedServiceException)e : new DetailedServiceException(e);
			if (StringUtil.isNullEmptyOrBlankString(dse.getCode())) {
				dse.setCode("Missing Required Input");
			}
			throw dse;
		}
	}

	/*
	 * Validates the specification of passed input serviceReference  
	 * 
	 * @param serviceReference
	 * @param listOfValidSpecs
	 * @return NSName
	 * @throws DetailedServiceException
	 */
	public static NSName validateLookupService(String serviceReference, List<String> listOfValidSpecs)
			throws DetailedServiceException {
		// Resolves serviceReference to a service whose specification full name is one of
		// listOfValidSpecs and returns its NSName. A service without a specification gives a null
		// name, which matches only if the list contains null.
		NSNode node = Namespace.current().getNode(serviceReference);
		if (node != null) {
			if (node instanceof NSService) {
				NSService serviceNode = (NSService) node;
				NSName serviceSpec = serviceNode.getSpecification();

				String serviceSpecName = serviceSpec != null ? serviceSpec.getFullName() : null;

				if (listOfValidSpecs.contains(serviceSpecName)) {
					return node.getNSName();
				}
				// The message lists five fixed specification names, whatever list was passed in.
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0127", new String[] { serviceSpecName, serviceReference, 
						"wm.cloudstreams.service.soap.lookup.specs:boListSpec" +
						" or pub.cloudstreams.service.restful.specs:boListSpec" +
						" or wm.cloudstreams.service.common.lookup.specs:dboListSpec" + 
						" or wm.cloudstreams.service.common.lookup.specs:optionsListSpec" +
						" or wm.cloudstreams.listener.lookup.specs:optionsListSpec" }).getMessage());
			}
		}
		throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
				.newMessage("0503.0126", new String[] { serviceReference }).getMessage());
	}
	
	/*
	 * Prepare and fill the options list lookup input
	 * in pipeline - optionListInput
	 * @param optionListInput
	 * @param pipeline
	 * @return optionListInput
	 */
	public static IData updateOptionsListInput(IData optionListInput, IData pipeline) throws DetailedServiceException {

		// Fills optionListInput from the pipeline. With a serviceAlias, the alias name is
		// validated, the service node is loaded and checked, and its model supplies serviceName,
		// interactionName and the business object name. Pipeline connectionAlias and
		// connectionType still override the node's defaults when non-blank. Without an alias the
		// pipeline values are copied as they are.
		IDataMap pipelineMap = new IDataMap(pipeline);

		String serviceAlias = pipelineMap.getAsString("serviceAlias");
		String serviceName = pipelineMap.getAsString("serviceName");
		String interactionName = pipelineMap.getAsString("interactionName");
		String connectionAlias = pipelineMap.getAsString("connectionAlias");
		String connectionType = pipelineMap.getAsString("connectionType");
		String businessObject = null;
		if (!StringUtil.isNullEmptyOrBlankString(serviceAlias)) {
			
			// NSName.validateName returns an error text for a malformed name; a non-blank result
			// is thrown as "Invalid Input".
			String error = NSName.validateName(serviceAlias);
			if (!StringUtil.isNullEmptyOrBlankString(error)) {
				
				throw new DetailedServiceException(error, "Invalid Input");
			}
			
			// get CloudStreams Connector Service node
			CloudstreamServiceNode connectorServiceNode = CloudstreamServiceManager.getInstance().getCloudstreamServiceNode(serviceAlias);
			// An alias that names no CloudStreams service node is rejected as invalid input.
			if (connectorServiceNode == null) {
				
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
						.newMessage("0503.0553", new String[] { serviceAlias }).getMessage(), "Invalid Input");
			}
			
			// get Service Node Model
			ServiceNodeModel serviceNodeModel = connectorServiceNode.getServiceNodeModel();

			// Validate service node alias param
			validateServiceAliasParams(connectorServiceNode);

			// On the alias path, the node's service and interaction names replace anything given
			// in the pipeline.
			serviceName = serviceNodeModel.getServiceName();
			interactionName = serviceNodeModel.getInteractionName();
			if (serviceNodeModel.getBusinessObject() != null) {
				
				businessObject = serviceNodeModel.getBusinessObject().getName();
			}
			// For example, a pipeline connectionAlias "conn2" wins over the node's default, while
			// a blank one falls back to that default.
			connectionAlias = !StringUtil.isNullEmptyOrBlankString(connectionAlias) ? connectionAlias : serviceNodeModel.getDefaultConnectionName();
			connectionType = !StringUtil.isNullEmptyOrBlankString(connectionType) ? connectionType : serviceNodeModel.getConnectionType();
		}
		
		ValuesEmulator.put(optionListInput, "lookupName", pipelineMap.getAsString("lookupName"));
		ValuesEmulator.put(optionListInput, "serviceName", serviceName);
		ValuesEmulator.put(optionListInput, "interactionName", interactionName);
		ValuesEmulator.put(optionListInput, "connectionAlias", connectionAlias);
		ValuesEmulator.put(optionListInput, "connectionType", connectionType);
		
		IDataMap argsMap = pipelineMap.getAsIDataMap("args");
		if (argsMap != null && argsMap.size() > 0) {
			// The containsValue check skips the scan when no argument holds the placeholder.
			if (argsMap.containsValue("${core.businessObject}")) {
				for (String argName : argsMap.keySet()) {
					if (argsMap.get(argName) instanceof String && 
							"${core.businessObject}".equals(argsMap.getAsString(argName))) {
						// Each argument whose String value is exactly "${core.businessObject}" is
						// replaced with the node's business object name when one is known. Without
						// an alias, or without a business object, the placeholder is left
						// unchanged. Example: args {objectType: "${core.businessObject}"} with
						// business object "Account" become {objectType: "Account"}.
						businessObject = !StringUtil.isNullEmptyOrBlankString(businessObject) ? businessObject : "${core.businessObject}";
						if (!"${core.businessObject}".equals(businessObject)) {
							argsMap.replace(argName, businessObject);
						}
					}
				}
			}
			// args are written only when present and non-empty, and they are taken from argsMap
			// after the replacement.
			ValuesEmulator.put(optionListInput, "args", argsMap.getIData());
		}
		
		// recordFilter and locator are copied even when null.
		ValuesEmulator.put(optionListInput, "recordFilter", pipelineMap.get("recordFilter"));
		ValuesEmulator.put(optionListInput, "locator", pipelineMap.get("locator"));
			
		return optionListInput;
	}

	/**
	 * Checks that the service node has a service name, an interaction name and a default connection.
	 * @param connectorServiceNode
	 * @return the validated service node
	 * @throws DetailedServiceException
	 */
	private static CloudstreamServiceNode validateServiceAliasParams(CloudstreamServiceNode connectorServiceNode)
			throws DetailedServiceException {
		
		// Passed as the asset type in the error message parameters.
		String lookup_asset_type_service = "service";
		
		// Checks, in order, that the node's model has a service name, an interaction name and a
		// default connection name; the first missing one is reported together with the alias's
		// full name. Any failure is rethrown with code "Missing Required Input". The node is
		// returned unchanged.
		ServiceNodeModel serviceNodeModel = connectorServiceNode.getServiceNodeModel();
		String serviceAlias = connectorServiceNode.getNSName().getFullName();
		
		try {
			if (StringUtil.isNullEmptyOrBlankString(serviceNodeModel.getServiceName())) {
				throw new ServiceException(ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0304",
						new String[] { "serviceName", "serviceAlias",serviceAlias, lookup_asset_type_service }).getMessage(InvokeState.getCurrentLocale()));
			}
			if (StringUtil.isNullEmptyOrBlankString(serviceNodeModel.getInteractionName())) {
				throw new ServiceException(ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0304",
						new String[] { "interactionName", "serviceAlias",serviceAlias, lookup_asset_type_service }).getMessage(InvokeState.getCurrentLocale()));
			}
			if (StringUtil.isNullEmptyOrBlankString(serviceNodeModel.getDefaultConnectionName())) {
				throw new ServiceException(ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0304",
						new String[] { "connectionAlias", "serviceAlias",serviceAlias, lookup_asset_type_service }).getMessage(InvokeState.getCurrentLocale()));
			}
			
			return connectorServiceNode;
		} catch (ServiceException e) {
			DetailedServiceException dse = new DetailedServiceException(e);
			dse.setCode("Missing Required Input");
			throw dse;
		}
	}
	
	/*
	 * it return the lookup options list service based on connector, serviceName, interactionName and lookupName
	 * @param connector
	 * @param serviceName
	 * @param interactionName
	 * @param lookupName
	 * @return NSName
	 * @throws DetailedServiceException
	 */
	static NSName getLookupService(CloudStreamsConnectorType connector, String serviceName, String interactionName, String lookupName) 
			throws DetailedServiceException {

		// Finds the named lookup for the service and interaction in the connector model. A missing
		// lookup fails with a message holding the connector ID and the names that were searched.
		LookupType lookupType = CloudstreamModelAccessor.getServiceLookup(connector, serviceName, interactionName, lookupName);
		if (lookupType == null) {
			throw new DetailedServiceException(ICloudStreamsLogger.CONNECTION_LOG_RES
					.newMessage("0503.0552", new String [] {connector.getId(), "serviceName", serviceName, "interactionName", interactionName, lookupName }).getMessage());
		}
		
		// The lookup's ref must be a service with one of the five list or options-list
		// specifications.
		return validateLookupService(lookupType.getRef(), 
				Arrays.asList("wm.cloudstreams.service.soap.lookup.specs:boListSpec" , 
						"pub.cloudstreams.service.restful.specs:boListSpec",
						"wm.cloudstreams.service.common.lookup.specs:dboListSpec",
						"wm.cloudstreams.service.common.lookup.specs:optionsListSpec",
						"wm.cloudstreams.listener.lookup.specs:optionsListSpec"));		
		
	}
	
}
