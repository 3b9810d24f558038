/*
 * Turns the inbound ("IN") interaction mappings declared in a connector model into actions and
 * mapping descriptions for one service call. The constructor loads the mapping set for the service
 * node's service and interaction, then builds a validator and a service value mapper over that set
 * and the input pipeline. applyHighLevelMapping reads source values and writes them straight to
 * XPath, IData or parameter targets. getMessageMappings and getParameterMappings turn the other
 * pairs into MessageMap entries built by getMapValue. XPath values get SOAP envelope prefixes and
 * namespace declarations gathered by walking the referenced document type.
 */
package com.zallador.cloudstreams.mapper;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnectionFactory;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.mapper.impl.ValueMapperFactory;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.ServiceContext;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.vs.api.ContextType;
import com.zallador.cloudstreams.vs.api.MapValue;
import com.zallador.cloudstreams.vs.api.MessageMap;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.zallador.cloudstreams.vs.api.XPathMapValue;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.Values;

import java.util.HashSet;
import java.util.Set;

public class MappingManager {
	// mapping resources
	protected CloudstreamServiceNode serviceNode = null;
	protected CloudstreamConnectionDataNode connectionDataNode = null;
	protected CloudstreamManagedConnection managedConnection = null;
	protected IData inputPipeline = null;
	/**
	 * Checks the source/target type pairs of interactionMapping; it is built from the same set, so
	 * it receives null when loading failed, and it treats null as an empty set.
	 */
	MappingValidator mapValidator = null;

	/**
	 * Mapping entries for the IN context of this service and interaction. Stays null if
	 * loadInteractionMappingMetadata fails, and then applyHighLevelMapping does nothing and both
	 * mapping getters return null.
	 */
	private Set<MapType> interactionMapping;

	/**
	 * Created with context "IN" over the input pipeline; every method here uses it to evaluate
	 * source values, and applyHighLevelMapping also uses it to write targets.
	 */
	ValueMapper serviceValueMapper = null;

	/**
	 * Optional; when set, getMessageMappings passes each source/target pair to it before building
	 * the MessageMap, while getParameterMappings never calls it.
	 */
	private MappingInterceptor mappingInterceptor = null;

	/**
	 * Pipeline value under "project", passed to every getConnectorModel call here so model lookups
	 * are made for that project.
	 */
	private String project = null ;  

	public MappingManager(CloudstreamServiceNode serviceNode, CloudstreamConnectionDataNode cloudConnectionDataNode,
			CloudstreamManagedConnection managedConnection, IData pipeline) throws CloudStreamsConnectorException {

		this.connectionDataNode = cloudConnectionDataNode;
		this.serviceNode = serviceNode;
		this.managedConnection = managedConnection;
		this.inputPipeline = pipeline;
		// project and the three fields above must be set before loadInteractionMappingMetadata,
		// which reads all of them for the model lookup.
		this.project = ValuesEmulator.getNonEmptyString(inputPipeline, "project"); 

		// Failures here are logged, not thrown, so construction goes on with interactionMapping
		// null.
		loadInteractionMappingMetadata();

		CloudstreamManagedConnectionFactory mcf = (CloudstreamManagedConnectionFactory) connectionDataNode
				.getManagedConnectionFactory();
		CloudStreamsConnectionMetadataService metadataService = mcf.getConnectionMetadataService();

		mapValidator = new MappingValidator(interactionMapping);

		// The mapper receives the backend connection and the metadata service taken from the
		// connection's managed connection factory.
		serviceValueMapper = ValueMapperFactory.createServiceValueMapper(managedConnection.getBackendConnection(),
				serviceNode, "IN", inputPipeline, metadataService);

	}

	public void setMappingInterceptor(MappingInterceptor mappingInterceptor) {
		this.mappingInterceptor = mappingInterceptor;
	}

	/**
	 * Validate metadata mappings.
	 * <p>
	 *
	 * @throws CloudStreamsConnectorException
	 */
	public boolean isValidMappings() throws CloudStreamsConnectorException {

		// A null mapping set validates as true; only unsupported required pairs cause the
		// exception, whose message is the error list's toString, e.g. "[msg1, msg2]".
		if (mapValidator.validate())
			return true;
		else
			throw new CloudStreamsConnectorException(mapValidator.getInvalidMappingErrors().toString());

	}

	/**
	 * Apply required high-level mapping.
	 * <p>
	 *
	 * @throws CloudStreamsConnectorException
	 */

	public void applyHighLevelMapping() throws CloudStreamsConnectorException {
		// Pairs with a LOOKUP source, or with a target other than XPATH, IDATA or PARAMETER, are
		// skipped here. A type name not defined in CloudStreamsMapType makes valueOf throw
		// IllegalArgumentException, which this catch does not handle.
		if (interactionMapping != null) {
			for (MapType mapType : interactionMapping) {
				try {
					// validate source and target mapping types
					String targetType = mapType.getTarget().getType();
					String sourceType = mapType.getSourceType();
					if (CloudStreamsMapType.valueOf(sourceType) != CloudStreamsMapType.LOOKUP
							&& (CloudStreamsMapType.valueOf(targetType) == CloudStreamsMapType.XPATH
								|| CloudStreamsMapType.valueOf(targetType) == CloudStreamsMapType.IDATA
								|| CloudStreamsMapType.valueOf(targetType) == CloudStreamsMapType.PARAMETER)) {
						// The one mapper serves every iteration, so its target type is set again
						// for each mapping before the value is read and written.
						serviceValueMapper.setTargetType(mapType.getTargetType());
						Object sourceValue = serviceValueMapper.getValue(mapType.getSource());
						serviceValueMapper.setValue(mapType.getTarget(), sourceValue);
					}
				} catch (MappingException e) {
					Object[] params = { serviceNode.getNSName().getFullName(), serviceNode.getInteractionName(),
							e.getLocalizedMessage() };
					ICloudStreamsLogger.cloudServiceLogger.warn("0503.0217", params, e);
					String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0217", params)
							.getMessage();
					// An optional mapping whose error is not fatal is only logged and the loop
					// moves on; a required or fatal one stops the whole call.
					if (mapType.isRequired() || e.isFatal()) {
						throw new CloudStreamsConnectorException(message);
					}
				}
			}
		}
	}

	public MessageMappings getMessageMappings() throws CloudStreamsConnectorException {
		MessageMappings messageMappings = new MessageMappings();
		CloudStreamsConnectorType connectorModel ;
		try {
			 // Any exception from the model lookup is wrapped into CloudStreamsConnectorException.
			 connectorModel = CloudStreamsProviderManager.getInstance().getConnectorModel(connectionDataNode.getProviderName(),
					connectionDataNode.getConnectorID(),project);
			
		} catch (Exception ex) {
			 throw new CloudStreamsConnectorException(ex);
		}
		ServiceType serviceType = CloudstreamModelAccessor.getService(connectorModel, serviceNode.getServiceName());

		// Returns null, not an empty set, when the service has no interactions or no mapping set
		// was loaded; otherwise returns a MessageMappings that may be empty.
		if (serviceType.getInteractions() != null) {
			// read mappings
			if (interactionMapping != null) {
				for (MapType mapType : interactionMapping) {
					String contextType = mapType.getContext();
					if ("IN".equalsIgnoreCase(contextType)) {
						// skip high level mapping
						if (mappingHandlingRequired(mapType.getSource(), mapType.getTarget())) {
							// When the source type's descriptor names a transformTo type, the
							// value is evaluated now by the mapper and carried as that type,
							// instead of being described by getMapValue.
							CloudStreamsMapType transformTo = MapDescriptorHelper
									.getMapDescriptor(mapType.getSource().getType()).getTransformTo();
							MapValue sourceMapValue = null;
							if (transformTo != null) {
								// local transform mapping for parameter type
								try {
									sourceMapValue = new MapValue(mapType.getSource().contentValue(),
											MapValue.MapType.valueOf(transformTo.toString()),
											(String) serviceValueMapper.getValue(mapType.getSource()));
								} catch (MappingException e) {
									Object[] params = { serviceNode.getNSName().getFullName(),
											serviceNode.getInteractionName(), e.getLocalizedMessage() };
									ICloudStreamsLogger.cloudServiceLogger.warn("0503.0217", params, e);
									String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
											.newMessage("0503.0217", params).getMessage();
									// If an optional mapping fails without a fatal error,
									// sourceMapValue stays null and the null check below drops the
									// pair.
									if (mapType.isRequired() || e.isFatal()) {
										throw new CloudStreamsConnectorException(message);
									}
								}
							} else {
								sourceMapValue = getMapValue(mapType.getSource(), contextType);
							}

							MapValue targetMapValue = getMapValue(mapType.getTarget(), contextType);
							// A null on either side, such as a LITERAL of "${null}" or a failed
							// SERVICE evaluation, drops the pair without an error.
							if (sourceMapValue != null && targetMapValue != null) {
								// interceptor to override mapping if required
								if (mappingInterceptor != null) {
									mappingInterceptor.overridenMapValues(sourceMapValue, targetMapValue);
								}
								MessageMap map = new MessageMap(ContextType.IN, mapType.isRequired());
								map.setSource(sourceMapValue);
								map.setTarget(targetMapValue);
								map.setFixed(mapType.isFixed());
								// Header targets are kept only when isTargetHeaderActive agrees;
								// targets of any other type are always added.
								if (targetMapValue.getType() != MapValue.MapType.HEADER
										|| isTargetHeaderActive(targetMapValue, mapType)) {
									messageMappings.addMap(map);
								}
							}
						}
					}
				}

				return messageMappings;
			}
		}

		return null;
	}

	/**
	 * Check if HTTP target header is active
	 *
	 **/

	private boolean isTargetHeaderActive(MapValue targetMapValue, MapType mapType) {
		// The first custom input header whose nsName matches the target name, ignoring case,
		// decides, and only the exact string "true" in active keeps it; e.g. a required mapping to
		// header Accept whose entry has active "false" is dropped.
		IData customData = serviceNode.getServiceNodeModel().getCloudStreamsCustomData();
		Values[] inputHeaders = (Values[]) ValuesEmulator.get(customData, "customInputHeaders");
		if (inputHeaders != null && inputHeaders.length > 0) {
			for (int j = 0; j < inputHeaders.length; j++) {
				if (targetMapValue.getName().equalsIgnoreCase((String) inputHeaders[j].getValue("nsName")))
					return "true".equals((String) inputHeaders[j].getValue("active"));
			}
		}
		// With no custom headers, or none matching, the mapping's required flag decides.
		return (mapType.isRequired());

	}

	/**
	 * Returns false for the pairs handled eagerly: source LITERAL, PARAMETER, SERVICE or LOOKUP
	 * with target XPATH, IDATA or PARAMETER. Every other pair, such as IDATA to XPATH or LITERAL
	 * to HEADER, returns true and needs a MessageMap.
	 */
	private boolean mappingHandlingRequired(ValueType sourceValueType, ValueType targetValueType) {
		CloudStreamsMapType sourceMappingType = CloudStreamsMapType.valueOf(sourceValueType.getType());
		CloudStreamsMapType targetMappingType = CloudStreamsMapType.valueOf(targetValueType.getType());
		if ((sourceMappingType == CloudStreamsMapType.LITERAL || sourceMappingType == CloudStreamsMapType.PARAMETER
				|| sourceMappingType == CloudStreamsMapType.SERVICE || sourceMappingType == CloudStreamsMapType.LOOKUP)
				&& (targetMappingType == CloudStreamsMapType.XPATH
						|| targetMappingType == CloudStreamsMapType.IDATA
						|| targetMappingType == CloudStreamsMapType.PARAMETER)) {
			// handled for high level mapping
			return false;
		}
		return true;
	}

	/**
	 * Called from the constructor. Any exception, including one from the model lookup, is logged
	 * as an error and leaves interactionMapping null.
	 */
	private void loadInteractionMappingMetadata() {
		CloudStreamsConnectorType cloudStreamsConnectorType = null;
		try {
			cloudStreamsConnectorType = CloudStreamsProviderManager.getInstance().getConnectorModel(
					connectionDataNode.getProviderName(), connectionDataNode.getConnectorID(),project);

			
			// Selects the mappings for the IN context of this service, interaction and connection
			// type.
			interactionMapping = CloudstreamModelAccessor.getInteractionMappingMetadata(cloudStreamsConnectorType,
					serviceNode.getServiceName(), serviceNode.getInteractionName(), "IN",
					connectionDataNode.getConnectionType());

		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0217",
					new String[] { serviceNode.getNSName().getFullName(), serviceNode.getInteractionName(),
							e.getLocalizedMessage() });
		}
	}

	/**
	 * Builds the descriptive MapValue for one side of a pair. Returns null for a LITERAL of
	 * "${null}", for SERVICE or PARAMETER values the mapper fails to produce (logged as warnings),
	 * and for any other type such as LOOKUP.
	 */
	private MapValue getMapValue(ValueType valueType, String mapContext) {
		MapValue returnValue = null;
		CloudStreamsMapType transformToType = CloudStreamsMapType.valueOf(valueType.getType());
		switch (transformToType) {
		case IDATA:
			returnValue = new MapValue(valueType.contentValue(), MapValue.MapType.IDATA);
			break;
		// Envelope prefixes are applied first and document namespaces added afterwards; env is
		// already declared by then, so a document prefix named env does not replace it.
		case XPATH:
			XPathMapValue xpathMapValue = getXPathMapValue(valueType, mapContext);
			fillNamespace(valueType, xpathMapValue);
			returnValue = xpathMapValue;
			break;
		case COOKIE:
			returnValue = new MapValue(valueType.contentValue(), MapValue.MapType.COOKIE);
			break;
		case HEADER:
			// The content value serves as both the header name and its value.
			returnValue = new MapValue(valueType.contentValue(), MapValue.MapType.HEADER, valueType.contentValue());
			break;
		case LITERAL:
			// The literal "${null}" yields no MapValue, so getMessageMappings drops the pair.
			if (!"${null}".equals(valueType.contentValue()))
				returnValue = new MapValue(valueType.contentValue(), MapValue.MapType.LITERAL, valueType.contentValue());
			break;
		case SERVICE:
			try {
				Object sourceValue = serviceValueMapper.getValue(valueType);
				// A SERVICE value is evaluated now and carried as a LITERAL string; the result is
				// cast, so a non-String result throws ClassCastException.
				returnValue = new MapValue(valueType.contentValue(), MapValue.MapType.LITERAL, (String) sourceValue);
			} catch (MappingException e) {
				Object[] params = { serviceNode.getNSName().getFullName(), serviceNode.getInteractionName(),
						e.getLocalizedMessage() };
				ICloudStreamsLogger.cloudServiceLogger.warn("0503.0217", params, e);
			}
			break;
		case PARAMETER:
			// local transform mapping for parameter type
			try {
				// Unlike SERVICE, the value is converted with toString and keeps the PARAMETER
				// type.
				returnValue = new MapValue(valueType.contentValue(), MapValue.MapType.PARAMETER,
						serviceValueMapper.getValue(valueType).toString());
			} catch (MappingException e) {
				Object[] params = { serviceNode.getNSName().getFullName(), serviceNode.getInteractionName(),
						e.getLocalizedMessage() };
				ICloudStreamsLogger.cloudServiceLogger.warn("0503.0217", params, e);
			}
			break;
		default:
			break;
		}
		return returnValue;
	}

	/**
	 * The prefix depends on the namespace container of the referenced document in this context:
	 * "Order/Id" under requestBody becomes "/env:Envelope/env:Body/Order/Id", with env bound to
	 * the SOAP 1.1 envelope namespace.
	 */
	private XPathMapValue getXPathMapValue(ValueType valueType, String mapContext) {
		String xpathValue = valueType.contentValue();
		XPathMapValue xpathMapValue = null;
		ServiceContext serviceContext = ServiceContext.getContext(serviceNode.getServiceNodeModel(),
				valueType.getDocumentRef(), mapContext);
		if ("requestHeaders".equals(serviceContext.namespaceContainer())) {
			xpathMapValue = new XPathMapValue("/env:Envelope/env:Header/" + xpathValue);
		} else {
			if ("requestBody".equals(serviceContext.namespaceContainer())) {
				xpathMapValue = new XPathMapValue("/env:Envelope/env:Body/" + xpathValue);
			} else {
				// Any other container returns the path unchanged and without an env declaration.
				return new XPathMapValue(xpathValue);
			}
		}
		xpathMapValue.addNamespace("env", "http://schemas.xmlsoap.org/soap/envelope/");
		return xpathMapValue;
	}

	private void fillNamespace(ValueType valueType, XPathMapValue xpathMapValue) {

		String documentRef = valueType.getDocumentRef();
		// If rewriting the reference fails, the failure is traced and the original reference is
		// used.
		try {
			documentRef = getUpdatedDocRef(documentRef);
		} catch (DetailedException e) {
			ICloudStreamsLogger.cloudServiceLogger
					.trace("0503.0260", new String[] { " Got this exception while updating document reference" + e.getLocalizedMessage() });

		}
		NSRecord referenceDocument = (NSRecord) Namespace.current().getNode(documentRef);
		// Unknown references and records with no fields add no declarations.
		if (referenceDocument == null || referenceDocument.getFieldCount() < 1) {
			return;
		}
		// A fresh visited set per call lets each document type be walked at most once per XPath
		// value.
		populateNamespace(referenceDocument, xpathMapValue, new HashSet<>());
	}

	private String getUpdatedDocRef(String docRef) throws DetailedException {

		// The reference is rewritten only when Server.inILive() holds, the alias and its provider
		// and connector are non-empty, and the service allows refresh; in every other case docRef
		// is returned unchanged.
		if (Server.inILive()) {
			String connectionAlias = connectionDataNode.getNodeName();
			if (!StringUtil.isEmpty(connectionAlias)) {
				String providerName = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias)
						.getProviderName();
				String connectorID = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias)
						.getConnectorID();
				if (!StringUtil.isEmpty(providerName) && !StringUtil.isEmpty(connectorID)) {
					if (isWsdlRefreshable(providerName, connectorID)) {
						ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", 
										new String[] { "connector is wsdl refreshable " }); 
						int startIndex = 0;
						// The namespace is the alias text before "connections", minus the one
						// separator before it: "acme.orders.connections:conn1" gives
						// "acme.orders", so docRef "docs:Order" becomes "acme.orders.docs:Order".
						// An alias without "connections" makes indexOf return -1 and substring
						// throw.
						String nsName = connectionAlias.substring(startIndex,
								connectionAlias.indexOf("connections") - 1);
						ICloudStreamsLogger.cloudServiceLogger
								.trace("0503.0260", new String[] { "namespace as retrieved from connection alias: " + nsName });
						String updatedDocRef = nsName + "." + docRef;
						ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",new String[] {
										"document ref got updated from : " + docRef + " to: " + updatedDocRef });
						docRef = updatedDocRef;
					}
				} else {
					ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",
							new String[] { "providerName or connectorID found null or empty skipping updating doc ref" });
				}
			} else {
				ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",
						new String[] { "connectionAlias found null or empty skipping updating doc ref" });
			}

		} else {
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",
					new String[] { "Not in WMIC env skipping update docRef" });
		}
		return docRef;

	}

	/**
	 * Finds the services-info entry whose name equals this service's name and reports whether one
	 * of its settings is wsdlRefreshAllowed with the value exactly "true".
	 */
	private boolean isWsdlRefreshable(String providerName, String connectorID) throws DetailedException {
		// now determine if refreshable
		try {
			IData[] servicesInfo = CloudStreamsProviderManager.getInstance().getServicesInfo(providerName,
					connectorID);
			String serviceName = serviceNode.getServiceName();
			for (IData serviceInfo : servicesInfo) {
				String name = ValuesEmulator.getString(serviceInfo, "name");
				if (serviceName.equals(name)) {
					// get out the wsdlRefreshable property
					IData[] settings = (IData[]) ValuesEmulator.get(serviceInfo, "settings");
					// A matching entry without settings ends the search with false; a matching
					// entry with settings but no such flag lets the loop continue to later
					// entries.
					if (settings == null) {
						ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",
								new String[] { "No properties found for service " + serviceName });
						return false;
					} else {
						for (IData setting : settings) {
							String settingName = ValuesEmulator.getString(setting, "name");
							if ("wsdlRefreshAllowed".equals(settingName)
									&& "true".equals(ValuesEmulator.getString(setting, "value"))) {
								return true;
							}
						}
					}
				}
			}
			return false;
		} catch (com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException e) {
			// The provider manager's exception is wrapped so getUpdatedDocRef and fillNamespace
			// handle only DetailedException.
			throw new DetailedException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Walks depth-first: a nested record is descended into first, then every field, the nested
	 * record included, adds its prefix.
	 */
	private void populateNamespace(NSRecord record, XPathMapValue xpathMapValue, HashSet<NSName> processedRecords) {
		if (!ignoreNamespaces(record, processedRecords)) {
			NSField[] fields = record.getFields();
			for (int j = 0; j < fields.length; j++) {
				if (fields[j] instanceof NSRecord) {
					NSRecord child = (NSRecord) fields[j];
					populateNamespace(child, xpathMapValue, processedRecords);
				}
				populateFieldNamespace(fields[j], xpathMapValue);
			}
		}
	}

	/**
	 * Records are keyed by NSName, using the target name for references, so a document referenced
	 * twice or recursively is walked once; records with no name are never recorded and so are
	 * always walked.
	 */
	private boolean ignoreNamespaces(NSRecord record, HashSet<NSName> processedRecords) {
		boolean ignoreNamespace = false;
		NSName recordNSName = (record instanceof NSRecordRef) ? ((NSRecordRef) record).getTargetName()
				: record.getNSName();
		if (recordNSName != null && processedRecords.contains(recordNSName)) {
			ignoreNamespace = true;
		}
		if (!ignoreNamespace && recordNSName != null) {
			processedRecords.add(recordNSName);
		}
		return ignoreNamespace;
	}

	/**
	 * Takes the prefix from the field name: for "ns1:Order" with local name "Order", indexOf gives
	 * 4 and the prefix is "ns1".
	 */
	private void populateFieldNamespace(NSField field, XPathMapValue xpathMapValue) {
		String namespaceName = field.getQName().getNamespace();
		if (namespaceName == null || namespaceName.isEmpty()) {
			return;
		}

		String localName = field.getQName().getLocalName().toString();
		int prefixIndexMarker = field.getName().indexOf(localName);
		// An index above 1 requires a prefix of at least one character plus its separator, so
		// ":Order" (index 1) or "Order" (index 0) adds nothing. The first URI seen for a prefix is
		// kept.
		if (namespaceName != null && prefixIndexMarker > 1) {
			String prefix = field.getName().substring(0, prefixIndexMarker - 1);
			if (!xpathMapValue.getNsDecls().containsKey(prefix)) {
				xpathMapValue.addNamespace(prefix, namespaceName);
			}
		}
	}

	/**
	 * Collects IN-context pairs whose source is SERVICE, IDATA or PARAMETER and whose target is
	 * PARAMETER. Unlike getMessageMappings it applies no interceptor, header filter or null check,
	 * so a side getMapValue could not build is stored as null. Returns null under the same
	 * conditions as getMessageMappings.
	 */
	public MessageMappings getParameterMappings() throws CloudStreamsConnectorException {
		MessageMappings messageMappings = new MessageMappings();
		CloudStreamsConnectorType connectorModel;
		try {
			connectorModel = CloudStreamsProviderManager.getInstance().getConnectorModel(connectionDataNode.getProviderName(),
					connectionDataNode.getConnectorID(),project);
			
		} catch (Exception e) {
			throw new CloudStreamsConnectorException(e);
		}
		ServiceType serviceType = CloudstreamModelAccessor.getService(connectorModel, serviceNode.getServiceName());

		if (serviceType.getInteractions() != null) {
			// read mappings
			if (interactionMapping != null) {
				for (MapType mapType : interactionMapping) {
					String contextType = mapType.getContext();
					if ("IN".equalsIgnoreCase(contextType)) {
						boolean transformMapping = false;
						CloudStreamsMapType sourceMappingType = CloudStreamsMapType.valueOf(mapType.getSource().getType());
						CloudStreamsMapType targetMappingType = CloudStreamsMapType.valueOf(mapType.getTarget().getType());
						// high level transformation required
						if((sourceMappingType == CloudStreamsMapType.SERVICE
								|| sourceMappingType == CloudStreamsMapType.IDATA
								|| sourceMappingType == CloudStreamsMapType.PARAMETER)
							&& targetMappingType == CloudStreamsMapType.PARAMETER)
							transformMapping = true;
						
						if(transformMapping)
						{
							MapValue sourceMapValue = getMapValue(mapType.getSource(), contextType);
							MapValue targetMapValue = getMapValue(mapType.getTarget(), contextType);

								MessageMap map = new MessageMap(ContextType.IN, mapType.isRequired());
								map.setSource(sourceMapValue);
								map.setTarget(targetMapValue);
								map.setFixed(mapType.isFixed());
								messageMappings.addMap(map);
							
						}

					}
					
				}

				return messageMappings;
			}
		}

		return null;
	}

}
