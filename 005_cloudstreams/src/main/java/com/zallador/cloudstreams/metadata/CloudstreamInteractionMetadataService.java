/*
 * Serves design-time metadata for connections as static pipeline services, each reading its inputs
 * from an IData pipeline and writing its results back into that pipeline. Most entry points
 * resolve a connection alias to its connection data node, take the provider name and connector ID
 * from it, and ask CloudStreamsProviderManager for the connector model or ConnectorInfo. The
 * business object methods then find the lookup service that the model names for an object, check
 * that it exists and implements the expected specification, invoke it, and hand the returned
 * records to a data dictionary when one loads. Other entry points turn document types into nested
 * field records, list non-abstract document types, run formatter services, and list services that
 * implement a known specification. Every method is static and keeps no state between calls.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.client.common.FormatterType;
import com.zallador.cloudstreams.client.common.util.SchemaUtils;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.client.common.util.WrapperType;
import com.zallador.cloudstreams.dd.CloudStreamsConnectorDictionary;
import com.zallador.cloudstreams.dd.DataDictionaryHandler;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.AbstractObjectType;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.LookupType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.dispatcher.formatters.CloudStreamsFormatter;
import com.zallador.cloudstreams.ns.dispatcher.formatters.FormatterFactory;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.cloudstreams.util.CloudStreamUtil;
import com.zallador.cloudstreams.util.ServiceUtils;
import com.zallador.util.IDataMap;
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
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class CloudstreamInteractionMetadataService {
	
	/**
	 * Lets listDependents accept only FORMATTER or MAP_SERVICE as its type input, and turns the
	 * chosen constant into the fully qualified specification whose dependent services are listed.
	 */
	private static enum DependentTypesEnum {
		FORMATTER("wm.cloudstreams.service.common.lookup.specs:formatterSpec"),
		MAP_SERVICE("wm.cloudstreams.service.common.lookup.specs:mapServiceSpec");
		
		private String specification;
		
		DependentTypesEnum(String specification) {
			this.specification = specification;
		}
		
		public String getSpecification() {
			return specification;
		}
	}


	/**
	 * Lists the services of the connector behind the given connection alias
	 * 
	 * @param pipeline
	 * @throws DetailedServiceException
	 */
	public static void
			listServices(IData pipeline)
					throws DetailedServiceException {

		// Returns one entry per service of the connector model, in the model's list order, each
		// holding name, displayName and description. Any failure while resolving the alias or
		// reading the model is rethrown with message 0503.0101, which carries the alias and the
		// cause's message.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"connectionAlias");
		try {

			CloudStreamsConnectorType providerInstance = getCloudstreamProviderType(connectionAlias);
			List<ServiceType> servicesList = providerInstance.getServices();
			// The array is sized from the service list up front, so a connector with no services
			// yields an empty servicesInfo array rather than a missing key.
			IData[] servicesInfo = new IData[servicesList.size()];
			int i = 0;
			for (ServiceType serviceType : servicesList) {
				servicesInfo[i] = IDataFactory.create();
				IDataCursor servicesInfoCursor = servicesInfo[i].getCursor();
				IDataUtil.put(servicesInfoCursor, "name", serviceType.getName());
				IDataUtil.put(servicesInfoCursor, "displayName", serviceType.getDisplayName());
				IDataUtil.put(servicesInfoCursor, "description", serviceType.getDescription());
				servicesInfoCursor.destroy();
				i++;
			}
			IDataUtil.put(pipelineCursor, "servicesInfo", servicesInfo);
			pipelineCursor.destroy();

		} catch (Exception e) {
			throw new DetailedServiceException(
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0101",
							new String[] {connectionAlias, e.getLocalizedMessage()}).getMessage(),
					e);
		}

	}

	/**
	 * Resolves the alias to its connection data node and uses the node's provider name and
	 * connector ID together as the key for the connector model held by
	 * CloudStreamsProviderManager.
	 */
	private static CloudStreamsConnectorType
			getCloudstreamProviderType(String connectionAlias)
					throws DetailedException,
					Exception {
		String providerName = CloudstreamConnectionDataNodeManager
				.getConnectionDataNode(connectionAlias)
				.getProviderName();
		String connectorID = CloudstreamConnectionDataNodeManager
				.getConnectionDataNode(connectionAlias)
				.getConnectorID();
		return CloudStreamsProviderManager
				.getInstance()
				.getConnectorModel(providerName, connectorID);
	}

	public static void
			getAllInteractions(IData pipeline)
					throws DetailedServiceException {
		// Returns the interactions of one service of a connector as a single IData under
		// "service". operationTypeFilter is optional; when it is absent, null is passed on
		// unchanged to getServiceInteractions.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"connectionAlias");
		String serviceName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"serviceName");
		String[] operationTypeFilter = IDataUtil.getStringArray(pipelineCursor,
				"operationTypeFilter");
		// The cursor is released here because every later read and write goes through
		// ValuesEmulator on the pipeline itself.
		pipelineCursor.destroy();

		try {
			String connectorID = "";
			String providerName = "";
			// When the alias is the literal "$connectionAlias", no connection data node is
			// consulted. connectorID and providerName are then read straight from the pipeline,
			// and a null or empty value raises 0503.0513 for the ID or 0503.0514 for the provider.
			if ("$connectionAlias".equals(connectionAlias)) {
				connectorID = ValuesEmulator.getString(pipeline, "connectorID");
				if (connectorID == null
						|| "".equals(connectorID)) {
					DetailedException de = new DetailedException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage(
									"0503.0513")
							.getMessage());
					throw de;
				}
				providerName = ValuesEmulator.getString(pipeline, "providerName");
				if (providerName == null
						|| "".equals(providerName)) {
					DetailedException de = new DetailedException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
							.newMessage(
									"0503.0514")
							.getMessage());
					throw de;
				}
			} else {
				providerName = CloudstreamConnectionDataNodeManager
						.getConnectionDataNode(connectionAlias)
						.getProviderName();
				connectorID = CloudstreamConnectionDataNodeManager
						.getConnectionDataNode(connectionAlias)
						.getConnectorID();
			}
			IData serviceModel = CloudStreamsProviderManager
					.getInstance()
					.getServiceInteractions(providerName, connectorID, serviceName, operationTypeFilter);
			ValuesEmulator.put(pipeline, "service", serviceModel);
			return;
		} catch (Exception ex) {
			// Every failure, including the two missing-value errors above, becomes the cause of a
			// DetailedServiceException.
			throw new DetailedServiceException(ex);
		}
	}

	/**
	 * businessObjectList to fetch the records from third party systems
	 * 
	 * @param pipeline
	 * @throws DetailedServiceException
	 */
	public static void
			businessObjectList(IData pipeline)
					throws DetailedServiceException {
		// Runs the connector's "boList" lookup service for one business object, then offers its
		// records to a data dictionary. The object name comes from the required "type" input with
		// any prefix up to the first colon removed.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"connectionAlias");
		String serviceName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"serviceName");
		String abstractObjectName = getAbstractObjNameByType(pipelineCursor, "type");

		try {
			CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
			// The lookup reference comes from the connector model. Null means the named service
			// has no business or dynamic object of that name with a "boList" lookup, and that case
			// is reported as 0503.0384.
			String serviceReference = getBusinessObjectServiceReference(serviceName, connectionDataNode, "boList",
					abstractObjectName);
			if (serviceReference == null) {
				throw new CloudStreamsConnectorException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0384", new String[] {abstractObjectName})
								.getMessage());
			}
			ConnectorInfo cInfo = CloudStreamsProviderManager.getInstance().getConnectorInfo(connectionDataNode.getProviderName(), connectionDataNode.getConnectorID());
			String connectorType = cInfo.getConnectorType();
			// Only SOAP and REST connector types get an expected specification. For any other type
			// the spec is null, and validateLookupService then checks only that the reference
			// names a service.
			String boListSpec = getBOListSpec(connectorType);
			NSName rdServiceNSName = validateLookupService(serviceReference, boListSpec);
			// The lookup service runs on the caller's own pipeline object, and "records" is then
			// read from that pipeline through the cursor opened before the call.
			Service.doInvoke(rdServiceNSName, pipeline);
			IData[] records = IDataUtil.getIDataArray(pipelineCursor, "records");
			pipelineCursor.destroy();

			DataDictionaryHandler handler = new DataDictionaryHandler();
			CloudStreamsConnectorDictionary loadedDictionary = handler.populateConnectorDictionary(cInfo, abstractObjectName);
			// When no dictionary loads for this connector and object, the method returns without
			// changing the pipeline further.
			if (loadedDictionary == null) {
				return;
			}
			loadedDictionary.businessObjectList(pipeline, records);
		} catch (Exception e) {
			// Errors are logged with the alias and message, then rethrown carrying only the
			// localized message. The original exception object therefore reaches only the log.
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0124", new String[] {connectionAlias, e.getLocalizedMessage()}, e);
			throw new DetailedServiceException(e.getLocalizedMessage());
		}

	}

	/**
	 * Follows the same flow as businessObjectList, but for a dynamic object. The object name is
	 * the required "name" input, taken verbatim; the model lookup type is "dboList"; and the
	 * lookup must implement the common dboListSpec whatever the connector type.
	 */
	public static void dynamicBusinessObjectList(IData pipeline) throws DetailedServiceException {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"connectionAlias");
		String serviceName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"serviceName");
		String dynamicObjectName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"name");

		CloudstreamConnectionDataNode connectionDataNode;
		try {
			connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
			String serviceReference = getBusinessObjectServiceReference(serviceName, connectionDataNode, "dboList",
					dynamicObjectName);
			if (serviceReference == null) {
				throw new CloudStreamsConnectorException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0384", new String[] {dynamicObjectName})
								.getMessage());
			}
			ConnectorInfo cInfo = CloudStreamsProviderManager.getInstance().getConnectorInfo(connectionDataNode.getProviderName(), connectionDataNode.getConnectorID());
			cInfo.getConnectorType();

			String boListSpec = "wm.cloudstreams.service.common.lookup.specs:dboListSpec";
			NSName rdServiceNSName = validateLookupService(serviceReference, boListSpec);
			Service.doInvoke(rdServiceNSName, pipeline);
			IData[] records = IDataUtil.getIDataArray(pipelineCursor, "records");
			pipelineCursor.destroy();

			DataDictionaryHandler handler = new DataDictionaryHandler();
			CloudStreamsConnectorDictionary loadedDictionary = handler.populateConnectorDictionary(cInfo, dynamicObjectName);
			if (loadedDictionary == null) {
				return;
			}
			loadedDictionary.businessObjectList(pipeline, records);
		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0124", new String[] {connectionAlias, e.getLocalizedMessage()}, e);
			throw new DetailedServiceException(e.getLocalizedMessage());
		}

	}

	/**
	 * Resolves the reference in the current namespace and returns its NSName only if it is a
	 * service, otherwise raising 0503.0126. When specificationType is non-null, the service's
	 * specification must equal it by full name, so a service with no specification fails; when it
	 * is null, any service passes. For example, a lookup whose specification is
	 * pub.cloudstreams.service.restful.specs:boListSpec passes a REST list check but fails against
	 * the SOAP boListSpec with 0503.0127.
	 */
	private static NSName validateLookupService(String serviceReference, String specificationType)
			throws DetailedServiceException {
		NSNode node = Namespace.current().getNode(serviceReference);
		if (node == null || !(node instanceof NSService)) {
			throw new DetailedServiceException(
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0126", new String[] {serviceReference})
							.getMessage());
		} else {
			NSService serviceNode = (NSService) node;
			NSName serviceSpec = serviceNode.getSpecification();
			String serviceSpecName = serviceSpec != null ? serviceSpec.getFullName() : null;
			if (null != specificationType && (serviceSpecName == null || !specificationType.equals(serviceSpecName))) {
				throw new DetailedServiceException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
								.newMessage("0503.0127", new String[] {serviceSpecName, serviceReference,
										specificationType})
								.getMessage());
			}
		}
		return node.getNSName();
	}

	/**
	 * Finds the lookup service reference for one named object of one service in the connector
	 * model. Objects are scanned in model order, and only those of type businessObject or
	 * dynamicObject with a matching name count. The first lookup on such an object whose type
	 * equals lookupType wins. For example, an object Account with lookups boList and boDescribe
	 * yields the boDescribe ref when asked for "boDescribe". With no match the method returns
	 * null.
	 */
	private static String
			getBusinessObjectServiceReference(String serviceName, CloudstreamConnectionDataNode connectionDataNode,
					String lookupType, String abstractObjName)
					throws CloudStreamsConnectorException {
		CloudStreamsConnectorType providerType;
		try {
			providerType = CloudStreamsProviderManager.getInstance().getConnectorModel(
					connectionDataNode.getProviderName(), connectionDataNode.getConnectorID());
		} catch (Exception e) {
			// Failures while loading the model are wrapped, so the method throws only
			// CloudStreamsConnectorException.
			throw new CloudStreamsConnectorException(e);
		}
		ServiceType serviceType =
				CloudstreamModelAccessor.getService(providerType, serviceName);
		// An unknown service name is an error (0503.0383) rather than a null result, so a null
		// return from this method points to a missing object or lookup.
		if (serviceType == null) {
			throw new CloudStreamsConnectorException(
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0383", new String[] {serviceName})
							.getMessage());
		}
		String serviceReference = null;
		List<AbstractObjectType> list = serviceType.getDocumentModel().getAbstractObject();
		for (AbstractObjectType abstractObjectType : list) {
			if (("businessObject".equals(abstractObjectType.getType()) || "dynamicObject".equals(abstractObjectType.getType()))
					&& abstractObjName.equals(abstractObjectType.getName())) {
				List<LookupType> lookupTypes = abstractObjectType.getLookup();
				for (LookupType lookupTypeObj : lookupTypes) {
					if (lookupType.equals(lookupTypeObj.getType())) {
						return lookupTypeObj.getRef();
					}
				}
			}
		}
		return serviceReference;
	}

	/**
	 * businessObjectDescribe to fetch the list of valid attributes on a given business object
	 * 
	 * @param pipeline
	 * @throws DetailedServiceException
	 */
	public static void
			businessObjectDescribe(IData pipeline)
					throws DetailedServiceException {
		// Runs the connector's "boDescribe" lookup for the business object named by "parentType",
		// with the prefix up to the first colon removed. It then puts the returned field records
		// into the pipeline under "records". The businessObjectName input must be present.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"connectionAlias");
		String serviceName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"serviceName");
		CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"businessObjectName");
		CloudstreamConnectionDataNode connectionDataNode;
		try {
			connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
			String abstractObjectName = getAbstractObjNameByType(pipelineCursor, "parentType");
			String serviceReference = getBusinessObjectServiceReference(serviceName, connectionDataNode, "boDescribe",
					abstractObjectName);
			if (serviceReference == null) {
				throw new CloudStreamsConnectorException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0384", new String[] {abstractObjectName})
								.getMessage());
			}
			NSName rdServiceNSName = null;
			
			ConnectorInfo cInfo = CloudStreamsProviderManager.getInstance().getConnectorInfo(connectionDataNode.getProviderName(), connectionDataNode.getConnectorID());
			String connectorType = cInfo.getConnectorType();
			
			// SOAP connectors first try the boDescribeSpecEx specification. On any validation
			// failure the SOAP path retries below with soap.lookup.specs:boDescribeSpec, while
			// other connector types rethrow at once. Trace: a SOAP lookup implementing
			// soap.lookup.specs:boDescribeSpec fails the first check, leaves rdServiceNSName null,
			// and passes the second.
			String boDescribeSpec = getBODescribeSpec(connectorType);
			try {
				rdServiceNSName = validateLookupService(serviceReference, boDescribeSpec);
			} catch (DetailedServiceException e) {
				if (!"SOAP".equals(connectorType)) {
					throw e;
				}
			}
			if(rdServiceNSName == null && "SOAP".equals(connectorType)) {
				rdServiceNSName = validateLookupService(serviceReference, "wm.cloudstreams.service.soap.lookup.specs:boDescribeSpec");
			}
			// Unlike the list methods, records are taken from the output returned by the
			// invocation rather than read back through the pipeline cursor.
			IData output = Service.doInvoke(rdServiceNSName, pipeline);
			IData[] records = (IData[]) ValuesEmulator.get(output, "records");
			pipelineCursor.destroy();

			DataDictionaryHandler handler = new DataDictionaryHandler();
			CloudStreamsConnectorDictionary loadedDictionary = handler.populateConnectorDictionary(cInfo, abstractObjectName);
			// With no dictionary, the records are published as returned. Otherwise the dictionary
			// sees the pipeline and records first, and the same array reference is then put under
			// "records".
			if (loadedDictionary == null) {
				ValuesEmulator.put(pipeline, "records", records);
				return;
			}
			loadedDictionary.businessObjectDescribe(pipeline, records);
			ValuesEmulator.put(pipeline, "records", records);

		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0125", new String[] {connectionAlias, e.getLocalizedMessage()}, e);
			throw new DetailedServiceException(e.getLocalizedMessage());
		}

	}

	/**
	 * Describes a dynamic object. The name is the verbatim "name" input, the lookup type is
	 * "dboDescribe", and the lookup must implement the common dboDescribeSpec. A failure on the
	 * first check is caught and the same check repeated, so a second failure reaches the outer
	 * handler and is logged as 0503.0125.
	 */
	public static void dynamicBusinessObjectDescribe(IData pipeline) throws DetailedServiceException {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"connectionAlias");
		String serviceName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"serviceName");
		CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"businessObjectName");
		CloudstreamConnectionDataNode connectionDataNode;
		try {
			connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
			String dynamicObjectName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
					"name");
			String serviceReference = getBusinessObjectServiceReference(serviceName, connectionDataNode, "dboDescribe",
					dynamicObjectName);
			if (serviceReference == null) {
				throw new CloudStreamsConnectorException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0384", new String[] {dynamicObjectName})
								.getMessage());
			}
			NSName rdServiceNSName = null;
			
			
			ConnectorInfo cInfo = CloudStreamsProviderManager.getInstance().getConnectorInfo(connectionDataNode.getProviderName(), connectionDataNode.getConnectorID());
			cInfo.getConnectorType();
			
			String boDescribeSpec = "wm.cloudstreams.service.common.lookup.specs:dboDescribeSpec";
			try {
				rdServiceNSName = validateLookupService(serviceReference, boDescribeSpec);
			} catch (DetailedServiceException e) {}
			if(rdServiceNSName == null) {
				rdServiceNSName = validateLookupService(serviceReference, "wm.cloudstreams.service.common.lookup.specs:dboDescribeSpec");
			}
			IData output = Service.doInvoke(rdServiceNSName, pipeline);
			IData[] records = (IData[]) ValuesEmulator.get(output, "records");
			pipelineCursor.destroy();

			DataDictionaryHandler handler = new DataDictionaryHandler();
			CloudStreamsConnectorDictionary loadedDictionary = handler.populateConnectorDictionary(cInfo,dynamicObjectName);
			if (loadedDictionary == null) {
				ValuesEmulator.put(pipeline, "records", records);
				return;
			}
			loadedDictionary.businessObjectDescribe(pipeline, records);
			ValuesEmulator.put(pipeline, "records", records);

		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0125", new String[] {connectionAlias, e.getLocalizedMessage()}, e);
			throw new DetailedServiceException(e.getLocalizedMessage());
		}

	}
	
	
	/**
	 * Fetches sub-interactions for a dynamic object through its "dboInteractions" lookup, which
	 * must implement the common dboInteractionSpec. The service's "subinteractions" output passes
	 * through the dictionary's describe step when a dictionary loads. It is then written back to
	 * the pipeline under the same key in both branches.
	 */
	public static void dynamicBusinessObjectInteractions(IData pipeline) throws DetailedServiceException {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String connectionAlias = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"connectionAlias");
		String serviceName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
				"serviceName");
		CloudstreamConnectionDataNode connectionDataNode;
		try {
			connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
			String dynamicObjectName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor,
					"name");
			String serviceReference = getBusinessObjectServiceReference(serviceName, connectionDataNode, "dboInteractions",
					dynamicObjectName);
			if (serviceReference == null) {
				throw new CloudStreamsConnectorException(
						ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0384", new String[] {dynamicObjectName})
								.getMessage());
			}
			NSName rdServiceNSName = null;
			
			
			ConnectorInfo cInfo = CloudStreamsProviderManager.getInstance().getConnectorInfo(connectionDataNode.getProviderName(), connectionDataNode.getConnectorID());
			cInfo.getConnectorType();
			
			String interactionSpec = "wm.cloudstreams.service.common.lookup.specs:dboInteractionSpec";
			try {
				rdServiceNSName = validateLookupService(serviceReference, interactionSpec);
			} catch (DetailedServiceException e) {}
			if(rdServiceNSName == null) {
				rdServiceNSName = validateLookupService(serviceReference, "wm.cloudstreams.service.common.lookup.specs:dboInteractionSpec");
			}
			// As with the describe methods, the result is taken from the returned output, and the
			// key read and written is "subinteractions" rather than "records".
			IData output = Service.doInvoke(rdServiceNSName, pipeline);
			IData[] records = (IData[]) ValuesEmulator.get(output, "subinteractions");
			pipelineCursor.destroy();

			DataDictionaryHandler handler = new DataDictionaryHandler();
			CloudStreamsConnectorDictionary loadedDictionary = handler.populateConnectorDictionary(cInfo,dynamicObjectName);
			if (loadedDictionary == null) {
				ValuesEmulator.put(pipeline, "subinteractions", records);
				return;
			}
			loadedDictionary.businessObjectDescribe(pipeline, records);
			ValuesEmulator.put(pipeline, "subinteractions", records);

		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0125", new String[] {connectionAlias, e.getLocalizedMessage()}, e);
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
	}

	/**
	 * Reads the required input named by type and drops everything up to and including the first
	 * colon. For example, "folder.sub:Account" gives "Account". A value with no colon is returned
	 * whole, because indexOf yields -1 and the substring then starts at 0.
	 */
	private static String getAbstractObjNameByType(IDataCursor pipelineCursor, final String type) throws DetailedServiceException {
		String abstractObjectType = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor, type);
		if (abstractObjectType != null) {
			abstractObjectType = abstractObjectType.substring(abstractObjectType.indexOf(":") + 1,
					abstractObjectType.length());
		}
		return abstractObjectType;
	}

	/**
	 * Chooses the expected describe specification by exact, case-sensitive connector type.
	 * Anything other than "SOAP" or "REST", including null, yields null, which disables the
	 * specification check in validateLookupService.
	 */
	private static String getBODescribeSpec(String connectorType) {
		String boDescribeSpec = null;
		if("SOAP".equals(connectorType)) {
			boDescribeSpec = "wm.cloudstreams.service.soap.lookup.specs:boDescribeSpecEx";
		}
		else if("REST".equals(connectorType)) {
			boDescribeSpec = "pub.cloudstreams.service.restful.specs:boDescribeSpec";
		}
		return boDescribeSpec;
	}
	/**
	 * List counterpart of getBODescribeSpec, with the same mapping for SOAP and REST and the same
	 * null result for other types.
	 */
	private static String getBOListSpec(String connectorType) {
		String boListSpec = null;
		if("SOAP".equals(connectorType)) {
			boListSpec = "wm.cloudstreams.service.soap.lookup.specs:boListSpec";
		}
		else if("REST".equals(connectorType)) {
			boListSpec = "pub.cloudstreams.service.restful.specs:boListSpec";
		}
		return boListSpec;
	}

	/**
	 * To describe the Record field names with strings (or null, if no types or fieldset is available)
	 * @param pipeline
	 * @throws DetailedServiceException
	 */
	public static void schemaDoctypeDescribe(IData pipeline) throws DetailedServiceException {
		// Looks up the document type named by "type" and publishes its fields as nested records
		// under "records". businessObjectName is set only when the document type carries a schema
		// type name. A missing "type" input raises 0503.0222, while a name that resolves to no
		// node leaves "records" null because convertToRecord returns null for it.
		String documentType = ValuesEmulator.getString(pipeline, "type");
		if (documentType != null) {
			NSRecord node = (NSRecord)Namespace.current().getNode(documentType);
			if (node != null && node.getSchemaTypeName() != null) {
				ValuesEmulator.put(pipeline, "businessObjectName", node.getSchemaTypeName().getNCName());
			}
			// A fresh set starts cycle tracking at the top-level document.
			IData[] output = convertToRecord(node, new HashSet<NSName>());
			ValuesEmulator.put(pipeline, "records", output);
		} else {
			throw new DetailedServiceException(
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0222", new String[] {documentType})
							.getMessage());
		}
	}

	/**
	 * @param record NSRecord object
	 * @param recordNameSet set of NSNames
	 * @return Array of IData objects
	 */
	private static IData[] convertToRecord(NSRecord record, Set<NSName> recordNameSet) {
		// Turns each field of a record into one IData, skipping the *doctype field, and recurses
		// into nested records under "recordList". Returns null for a null record, or for one whose
		// name (or target name, for a reference) already appears on the current path.
		if (record == null) {
			return null;
		}
		NSName childNsName = null;
		if (record instanceof NSRecordRef) {
			childNsName = ((NSRecordRef) record).getTargetName();
		} else {
			childNsName = record.getNSName();
		}
		
		// Records without a name are never tracked, so cycle detection applies only to named
		// records and references.
		if (childNsName != null) {
			if (recordNameSet.contains(childNsName)) {
				return null;
			} else {
				recordNameSet.add(childNsName);
			}
		}
		
		List<IData> fields = new ArrayList<IData>();
		for (NSField field : record.getFields()) {
			IData idata = IDataFactory.create();
			IDataCursor cursor = idata.getCursor();
			if (!field.getName().equals("*doctype")) {
				IDataUtil.put(cursor, "fieldName", field.getName());
				IDataUtil.put(cursor, "fieldLabel", field.getQName().getNCName());
				IDataUtil.put(cursor, "fieldDimension", field.getDimensions());
				int type = field.getType();
				String wrapperType = null;
				// A wrapper type is worked out only for string and object fields, and is published
				// as wrapperType only for object fields.
				if (type == NSField.FIELD_STRING || type == NSField.FIELD_OBJECT) {
					wrapperType = WrapperType.getType(field.getJavaWrapperType()).toString();
					if (wrapperType != null && type != NSField.FIELD_STRING) {
						IDataUtil.put(cursor, "wrapperType", wrapperType);
					}
				}
				// The reported type is chosen in this order: an explicit content type, then
				// "record" for nested documents, then java.lang.String for strings, then the
				// wrapper type. Fields matching none of these get a null type. nativeType and
				// soapType always receive the same value.
				String typeToFill = null;
				if (field.getContentType() != null) {
					typeToFill = field.getContentType().getName();
				} else if (type == NSField.FIELD_RECORD || type == NSField.FIELD_RECORDREF) {
					typeToFill = "record";
				} else {
					if (type == NSField.FIELD_STRING) {
						typeToFill = "java.lang.String";
					} else {
						typeToFill = wrapperType;
					}
				}
				IDataUtil.put(cursor, "nativeType", typeToFill);
				IDataUtil.put(cursor, "soapType", typeToFill);
				IDataUtil.put(cursor, "isRequired", !field.isOptional());
				IDataUtil.put(cursor, "isNillable", field.isNillable());
				IDataUtil.put(cursor, "picklist", SchemaUtils.getStringOptions(field));
				Name xmlNamespace = field.getXmlNamespace();
				IDataUtil.put(cursor, "xmlNamespace",
						xmlNamespace != null ? xmlNamespace.toString() : null);
				// isAbstractType marks record-typed fields, which are the ones expanded into
				// recordList below.
				boolean isRecord = (field instanceof NSRecord);
				IDataUtil.put(cursor, "isAbstractType", isRecord);
				if (isRecord) {
					// Each child gets its own copy of the visited set, so only ancestors count as
					// repeats. The same document type may therefore appear under two sibling
					// fields, but a field that refers back to an ancestor type comes back null and
					// is left out of the output entirely.
					IData[] children = convertToRecord((NSRecord) field, new HashSet<NSName>(recordNameSet));
					if (children == null) {
						continue;
					}
					IDataUtil.put(cursor, "recordList", children);
				}
				fields.add(idata);
				cursor.destroy();
			}
		}
		return fields.toArray(new IData[0]);
	}

	/**
	 * To fetch the available document types
	 * @param pipeline
	 * @throws DetailedServiceException
	 */
	public static void schemaDoctypeList(IData pipeline)
			throws DetailedServiceException {
		// Lists the document types offered by the *doctype field of the record named by
		// "schemaObject". An unknown name raises 0503.0222. A record without a *doctype field, or
		// whose options all resolve to nothing or to abstract types, yields an empty records
		// array.
		IDataCursor pipelineCursor = pipeline.getCursor();
		String nodeName = CloudStreamUtil.getRequiredInputParamAsString(pipelineCursor, "schemaObject");
		List<IData> results = new LinkedList<IData>();
		NSRecord nsRecord = (NSRecord) Namespace.current().getNode(nodeName);
		if (nsRecord == null) {
			throw new DetailedServiceException(
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0222", new String[] {nodeName})
							.getMessage());
		}
		schemaDoctypeAccumulator(nsRecord, null, results);
		IData[] records = results.toArray(new IData[0]);
		ValuesEmulator.put(pipeline, "records", records);
	}

	/**
	 * Adds an entry for every non-abstract document type listed in the record's *doctype options.
	 * @param nsRecord
	 * @param parentTypename
	 * @param results
	 */
	private static void schemaDoctypeAccumulator(NSRecord nsRecord, String parentTypename, List<IData> results) {

		// Each string option of the *doctype field is treated as a namespace name that must
		// resolve to a record with a schema type name. Each qualifying option adds an entry, in
		// option order, holding the type's local name, its display form and the option itself as
		// documentType.
		final NSField docTypeField = nsRecord.getFieldByName("*doctype");
		if (docTypeField != null) {
			for (String doctypeOption : docTypeField.getStringOptions()) {
				final NSRecord doctypeRecord = (NSRecord) Namespace.current().getNode(doctypeOption);
				if (doctypeRecord != null) {
					QName qName = doctypeRecord.getSchemaTypeName();
					if (qName != null && !isSchemaTypeAbstract(qName)) {
						final IData doctypeEntry = IDataFactory.create();
						ValuesEmulator.put(doctypeEntry, "name", qName.getNCName());
						ValuesEmulator.put(doctypeEntry, "displayName", qName.toDisplayString());
						ValuesEmulator.put(doctypeEntry, "documentType", doctypeOption);
						results.add(doctypeEntry);
					}
				}
			}
		}
	}

	/**
	 * Checks whether the schema type is declared abstract in a registered schema of its namespace.
	 * @param qName
	 * @return true if the simple or complex type is abstract
	 */
	public static boolean isSchemaTypeAbstract(QName qName) {
		// Answers false for a null name, a name without a namespace, or a namespace with no
		// registered schemas. Otherwise it checks each schema node registered for the namespace,
		// looking up the simple type before the complex type by local name, and stops at the first
		// abstract match. A type that is abstract in no schema, or absent from all of them, gives
		// false.
		boolean isAbstract = false;
		if (qName == null) {
			return isAbstract;
		}
		String typeName = qName.getNCName();
		String namespace = qName.getNamespace();
		if (namespace == null || namespace.isEmpty()) {
			return isAbstract;
		}
		NSName[] nsNameArray = SchemaRegistry.resolve(namespace);
		if (nsNameArray == null) {
			return isAbstract;
		}
		for (NSName nsName : nsNameArray) {
			if (nsName != null) {
				NSNode nsNode = Namespace.current().getNode(nsName);
				if (nsNode instanceof NSSchema) {
					NSSchema nsSchema = (NSSchema) nsNode;
					SimpleType st = nsSchema.getSimpleType(typeName);
					if (st != null && st.isAbstract()) {
						isAbstract = true;
						break;
					}
					ComplexType ct = nsSchema.getComplexType(typeName);
					if (ct != null && ct.isAbstract()) {
						isAbstract = true;
						break;
					}
				}
			}
		}
		return isAbstract;
	}

	/**
	 * Formatter pipeline service which takes the input object and returns a common string output object.
	 * @param formatterType
	 * @param document
	 * @return String
	 * @throws DetailedServiceException
	 */
	public static String formatter(FormatterType formatterType, Object document)
			throws DetailedServiceException {

		// The formatter service is validated against formatterSpec before the try block, so a
		// missing or mismatched service raises its own DetailedServiceException rather than a
		// wrapped one. The service then runs on a new pipeline holding only "document" and the
		// arguments converted to IData in list order. Its "output" string is returned, and any
		// failure during the call is wrapped.
		NSName rdServiceNSName = validateLookupService(formatterType.getService(), "wm.cloudstreams.service.common.lookup.specs:formatterSpec");
		String output = "";
		try {
			IData inputPipeline = IDataFactory.create();
			IDataCursor cursor = inputPipeline.getCursor();
			IDataUtil.put(cursor, "document", document);

			// nested IData arguments
			IData[] arguments = new IData[formatterType.getArg().size()];
			for (int i = 0; i < arguments.length; i++) {
				arguments[i] = formatterType.getArg().get(i).toIData();
			}
			IDataUtil.put(cursor, "arguments", arguments);
			Service.doInvoke(rdServiceNSName, inputPipeline);
			output = ValuesEmulator.getString(inputPipeline, "output");

			cursor.destroy();
		} catch (Exception e) {
			throw new DetailedServiceException(e);
		}
		return output;
	}
	
	
	/**
	 * Formats "document" with the paramFormatter from FormatterFactory, passing the "arguments"
	 * name/value pairs as Properties, and writes the result to "output". When document is absent,
	 * nothing is written.
	 */
	public static void parameterFormatter(IData pipeline)
			throws DetailedServiceException {
		IDataCursor cursor = pipeline.getCursor();
		cursor.first();
		IData document = IDataUtil.getIData(cursor, "document");
		if( document != null) {
		IData[] arguments  = IDataUtil.getIDataArray(cursor, "arguments");
		Properties prop = new Properties();
		if (arguments != null) {
			// A later argument with a repeated name replaces the earlier one. Properties rejects
			// null keys and values, so each argument needs both a name and a value.
			for (IData iData : arguments) {
				String name = ValuesEmulator.getString(iData, "name");
				String value = ValuesEmulator.getString(iData, "value");
				prop.setProperty(name,value);
			}
		}
		String output= "";
		try {
			CloudStreamsFormatter formatter = FormatterFactory.
					createFormatter("paramFormatter");
				
				output =formatter.format(document, prop);
			} catch (Exception e) {
				throw new DetailedServiceException(e);
			}
			 IDataUtil.put(cursor, "output", output);
		}
		cursor.destroy();
	}
	
	/**
	 * Lists the services that depend on the specification selected by "type", with one metadata
	 * IData per dependent under "dependents". type must be non-blank (0503.0234) and a supported
	 * DependentTypesEnum name (0503.0235). showAll is passed through to the dependency query, and
	 * a failed query is reported as 0503.0236 naming the specification.
	 */
	public static void listDependents(final IData pipeline) throws ServiceException {
		IDataMap pipelineMap = new IDataMap(pipeline);
		String type = pipelineMap.getAsString("type");
		if (type == null || type.trim().isEmpty()) {
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0234",
							new String[]{"type"})
					.getMessage();
			throw new ServiceException(message);
		}
		boolean showAll = pipelineMap.getAsBoolean("showAll");
		if (!StringUtil.isSupportedEnumType(DependentTypesEnum.class, type)) {
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0235", new String[] {type})
					.getMessage();
			throw new ServiceException(message);
		}
		// valueOf runs only after the supported-name check has passed; it picks the enum constant
		// whose specification is then queried.
		String specification = DependentTypesEnum.valueOf(type).getSpecification();
		Collection<String> dependents = null;
		try {
			dependents = ISServiceProxy.getNodeDependents(specification, showAll);
		} catch (Exception e) {
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0236",
							new String[]{specification})
					.getMessage();
			throw new ServiceException(message);
		}
		// The output array has exactly one slot per dependent returned, filled in the collection's
		// iteration order.
		IData[] dependentsArray = new IData[dependents.size()];
		int i = 0;
		for (String dependent : dependents) {
			// Each dependent name is resolved to its node and split into package name, interface
			// name and node name, the three parts processServiceMetadata takes to build the entry.
			NSNode node = Namespace.current().getNode(dependent);
			String sagPackageName = node.getPackage().getName();
			String className = node.getNSName().getInterfaceName().toString();
			String methodName = node.getNSName().getNodeName().toString();
			IData metadata = ServiceUtils.processServiceMetadata(sagPackageName, className, methodName);
			// Make sure a name entry exists, then insert nsName right after it.
			IDataCursor metadataCursor = metadata.getCursor();
			if (IDataUtil.size(metadataCursor) == 0) {
				IDataUtil.put(metadataCursor, "name", dependent);
			}
			metadataCursor.first("name");
			metadataCursor.insertAfter("nsName", dependent);
			metadataCursor.destroy();
			dependentsArray[i++] = metadata;
		}
		pipelineMap.put("dependents", dependentsArray);
	}
}
