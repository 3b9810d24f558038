package com.zallador.cloudstreams.mapper;

import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnectionFactory;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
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
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.ServiceContext;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.vs.api.ContextType;
import com.zallador.cloudstreams.vs.api.MapValue;
import com.zallador.cloudstreams.vs.api.MessageMap;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.zallador.cloudstreams.vs.api.XPathMapValue;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import java.util.Set;

/**
 * MappingManager applies the high level interaction mappings of a CloudStreams service and
 * collects the mappings which have to be handled by the backend.
 */
public class MappingManager {

	/**
	 * serviceNode object contains cloud service context information.
	 */
	protected CloudstreamServiceNode serviceNode = null;
	/**
	 * stores connection data node
	 */
	protected CloudstreamConnectionDataNode connectionDataNode = null;
	/**
	 * holds managed connection object
	 */
	protected CloudstreamManagedConnection managedConnection = null;
	/**
	 * input pipeline containing incoming data
	 */
	protected IData inputPipeline = null;
	/** validator class used while adding maps**/
	MappingValidator mapValidator = null;

	/** to hold interaction mappings loaded from metadata */
	private Set<MapType> interactionMapping;
	/**
	 * serviceValueMapper to get/set value
	 */
	ValueMapper serviceValueMapper = null; 
	/** mappingInterceptor used to allow service developer to override mapping behavior */
	private MappingInterceptor mappingInterceptor = null;

	/**
	 * MappingManager constructor is initialised with provider data node, service node, managed connection and input pipeline containing input/incoming data
	 * @param serviceNode
	 * @param cloudConnectionDataNode
	 * @param managedConnection
	 * @param pipeline
	 * @throws CloudStreamsConnectorException
	 */
	public MappingManager(CloudstreamServiceNode serviceNode, CloudstreamConnectionDataNode cloudConnectionDataNode, CloudstreamManagedConnection managedConnection, IData pipeline) 
			throws CloudStreamsConnectorException {
		this.connectionDataNode = cloudConnectionDataNode;
		this.serviceNode  = serviceNode;
		this.managedConnection = managedConnection;
		this.inputPipeline = pipeline;
		
		// Must run after the fields above are set, since it reads connectionDataNode and
		// serviceNode. Any failure is only logged and leaves interactionMapping null.
		loadInteractionMappingMetadata();
		
		//get metadata service from connection factory
		CloudstreamManagedConnectionFactory mcf = 
			(CloudstreamManagedConnectionFactory) connectionDataNode.getManagedConnectionFactory();
		CloudStreamsConnectionMetadataService metadataService = mcf.getConnectionMetadataService();
		
		// The validator keeps this same set, so it checks exactly the maps that are applied below.
		mapValidator = new MappingValidator(interactionMapping);
		
		// The value mapper reads from the input pipeline in the "IN" context, the same context
		// used to load the mapping metadata.
		serviceValueMapper = ValueMapperFactory.createServiceValueMapper(managedConnection.getBackendConnection(), this.serviceNode, "IN", inputPipeline, metadataService);
	}
	
	/**
	 * set mapping interceptor
	 * @param mappingInterceptor is of type MappingInterceptor
	 */
	public void setMappingInterceptor(final MappingInterceptor mappingInterceptor) {
		this.mappingInterceptor = mappingInterceptor;
	}
	/**
	 * method to validate mapping
	 * @return true for valid mapping
	 * @throws CloudStreamsConnectorException for mapping validation error
	 */
	public boolean isValidMappings() throws CloudStreamsConnectorException {
		// Never returns false: an invalid required map throws with the collected error messages
		// instead.
		if (mapValidator.validate()) return true;
		else {
			//mapping error
			throw new CloudStreamsConnectorException(mapValidator.getInvalidMappingErrors().toString());
		}
	}

	/**
	 * apply incoming body and parameters mapping to service node
	 * @throws CloudStreamsConnectorException for mapping error
	 */
	public void  applyHighLevelMapping() throws CloudStreamsConnectorException {
		if(interactionMapping != null) {
			for (MapType mapType : interactionMapping) { 
				try {
					//process body mapping
					String targetType = mapType.getTarget().getType();
					// Only XPATH, IDATA and PARAMETER targets are written here. An unknown type
					// name makes valueOf throw IllegalArgumentException, which the
					// MappingException handler does not catch.
					if(CloudStreamsMapType.valueOf(targetType) == CloudStreamsMapType.XPATH || 
							CloudStreamsMapType.valueOf(targetType) == CloudStreamsMapType.IDATA ||
							CloudStreamsMapType.valueOf(targetType) == CloudStreamsMapType.PARAMETER ) {
						
							// The mapper holds one target type at a time, so it is set for each
							// map before that map's value is read and written.
							serviceValueMapper.setTargetType(mapType.getTargetType());

							Object sourceValue = serviceValueMapper.getValue(mapType.getSource());
							serviceValueMapper.setValue(mapType.getTarget(), sourceValue);
					}
				} catch (MappingException e) {
						//log error/warn
						Object[] params = new Object[] { serviceNode.getNSName().getFullName(),
								serviceNode.getInteractionName(),
								e.getLocalizedMessage() };
						ICloudStreamsLogger.cloudServiceLogger.warn("0503.0217", params ,e);
						//throw connector exception for fatal error or require field
						String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
								.newMessage("0503.0217", params).getMessage(); 
						// An optional, non-fatal failure is only logged and the loop moves on. A
						// required or fatal failure stops the remaining maps.
						if(mapType.isRequired() || e.isFatal()) {
							throw new CloudStreamsConnectorException(message);
						}
				} 
			} // end of interactionMapping for loop			
		} // end of null check for interaction mapping
	} 
	

	/**
	 * Description: get all mapping objects which need to be implemented by backend service
	 * @return messageMappings Object for backend handling
	 * @throws CloudStreamsConnectorException for any mapping error
	 */
	public MessageMappings getMessageMappings() throws CloudStreamsConnectorException {

		MessageMappings messageMappings = new MessageMappings();

		//get metadata model form provider
		CloudStreamsConnectorType connectorModel;
		try {
			connectorModel = CloudStreamsProviderManager.getInstance()
					.getConnectorModel(
							connectionDataNode.getProviderName(),
							connectionDataNode.getConnectorID());
		}catch(Exception ex) {
			throw new CloudStreamsConnectorException(ex);
		}

		//get current service metadata
		ServiceType serviceType = CloudstreamModelAccessor.getService(connectorModel, serviceNode.getServiceName());

		// Returns null rather than an empty result when the service has no interactions or the
		// mapping metadata failed to load.
		if(serviceType.getInteractions() != null) {
			if(interactionMapping != null ) {
				for (MapType mapType : interactionMapping) {
					//process only IN contexts which need backend handling
					String contextType = mapType.getContext();
					// LITERAL, PARAMETER or SERVICE sources going to XPATH, IDATA or PARAMETER
					// targets were already written by applyHighLevelMapping and are left out here.
					if( "IN".equalsIgnoreCase(contextType ) && mappingHandlingRequired(mapType.getSource(), mapType.getTarget()) ) {
						//check for transformTo type, for transformTo we have to get value from value mapper and set it to MapValue constructor
						CloudStreamsMapType transformTo = MapDescriptorHelper.getMapDescriptor(mapType.getSource().getType()).getTransformTo();
						MapValue sourceMapValue = null;
						// With a transformTo type, the source value is resolved now by the value
						// mapper and handed over as a String, so the backend never reads it.
						if(transformTo != null) {
							try {
								sourceMapValue = new MapValue(mapType.getSource().contentValue(), MapValue.MapType.valueOf(transformTo.toString()), (String)serviceValueMapper.getValue(mapType.getSource()));
							} catch (MappingException e) {
								//log error/warn
								Object[] params = new Object[] { serviceNode.getNSName().getFullName(),
										serviceNode.getInteractionName(),
										e.getLocalizedMessage() };
								ICloudStreamsLogger.cloudServiceLogger.warn("0503.0217", params ,e);
								//throw connector exception for fatal error or require field
								String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
										.newMessage("0503.0217", params).getMessage(); 
								// An optional, non-fatal failure leaves sourceMapValue null, so
								// the check below drops this map.
								if(mapType.isRequired() || e.isFatal()) {
									throw new CloudStreamsConnectorException(message);
								}
							}
						}else {
							sourceMapValue = getMapValue(mapType.getSource(), contextType);
						}
						MapValue targetMapValue = getMapValue(mapType.getTarget(), contextType);

						// getMapValue returns null for a "${null}" literal, a failed PARAMETER or
						// SERVICE lookup, and types it does not handle. Such maps are skipped.
						if(sourceMapValue != null && targetMapValue != null) {

							//allow interceptor to override
							if(mappingInterceptor != null) {
								// The interceptor sees both values before they are put into the
								// map, so any change it makes is what the backend receives.
								mappingInterceptor.overridenMapValues(sourceMapValue, targetMapValue);
							}

							MessageMap map = new MessageMap(ContextType.IN, mapType.isRequired());
							map.setSource(sourceMapValue);
							map.setTarget(targetMapValue);
							// HEADER targets are kept only when the header is declared active for
							// this service.
							if (targetMapValue
									.getType() == com.zallador.cloudstreams.vs.api.MapValue.MapType.HEADER) {
								if (isTargetHeaderActive(targetMapValue))
									messageMappings.addMap(map);
							} else
								messageMappings.addMap(map);
						}
					}
				}
			} else {
				return null;
			}
		} else { //interaction null check
			return null;
		}
		return messageMappings;
	}
	/**
	 * Description: Check if requested header is active or not
	 * @param targetMapValue
	 * @return true is header is active
	 */
	private boolean isTargetHeaderActive(MapValue targetMapValue) {
		//look for custom headers
		IData customData = serviceNode.getServiceNodeModel()
				.getCloudStreamsCustomData();

		// Matches on nsName ignoring case, and "active" must be exactly "true". With no custom
		// input headers the result is false, so every HEADER map is dropped.
		Values[] inputHeaders = (Values[]) ValuesEmulator.get(customData,
				"customInputHeaders");
		if (inputHeaders != null && inputHeaders.length > 0) {
			for (int j = 0; j < inputHeaders.length; j++) {
				if (targetMapValue.getName().equalsIgnoreCase(
						(String) inputHeaders[j].getValue("nsName"))
						&& "true".equals((String) inputHeaders[j]
								.getValue("active"))) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * Mappings from literal, parameter or service sources to xpath, idata or parameter targets
	 * are applied by the service value mapper and don't need backend handling
	 */
	private boolean mappingHandlingRequired(ValueType sourceValueType,
	ValueType targetValueType) {
		CloudStreamsMapType sourceMappingType = CloudStreamsMapType
				.valueOf(sourceValueType
						.getType());
		CloudStreamsMapType targetMappingType = CloudStreamsMapType
				.valueOf(targetValueType
						.getType());
		// For example, SERVICE to PARAMETER gives false because the value mapper handles it. IDATA
		// to XPATH or anything to HEADER gives true.
		if ((sourceMappingType == CloudStreamsMapType.LITERAL ||
			 sourceMappingType == CloudStreamsMapType.PARAMETER ||
			 sourceMappingType == CloudStreamsMapType.SERVICE ) && 
			(targetMappingType == CloudStreamsMapType.XPATH ||
		      targetMappingType == CloudStreamsMapType.IDATA || 
		      targetMappingType == CloudStreamsMapType.PARAMETER) ) { 
	          return false;
		} else {
			return true;
		}
	}

	/**
	 * Description: Load interaction mapping metadata
	 */
	private void loadInteractionMappingMetadata() {
		CloudStreamsConnectorType cloudStreamsConnectorType = null;
		try {
			cloudStreamsConnectorType = CloudStreamsProviderManager
					.getInstance().getConnectorModel(
							connectionDataNode.getProviderName(),
							connectionDataNode.getConnectorID());
			// Only "IN" mappings are loaded. The set stays null if any step above throws.
			interactionMapping = CloudstreamModelAccessor.getInteractionMappingMetadata(cloudStreamsConnectorType, serviceNode.getServiceName(), serviceNode.getInteractionName(), "IN");
		} catch (Exception e) {
			//log error 
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0217", new String[]{serviceNode.getNSName().getFullName(), serviceNode.getInteractionName(), e.getLocalizedMessage()});
		} 
	}

	/**
	 * getMapValue from ValueType and mapping context
	 * @param valueType for mapping which contains type, content and linked document ref.
	 * @param mapContext
	 * @return MapValue Object with right map type
	 */
	private MapValue getMapValue(ValueType valueType, String mapContext) {
		MapValue mapValue = null;
		// factory business logic to select the MapValue based on type
		CloudStreamsMapType transformToType = CloudStreamsMapType.valueOf(valueType
				.getType());
		switch (transformToType) {
		case IDATA:
			mapValue = new MapValue(valueType.contentValue(), MapValue.MapType.IDATA);
			break;
		case XPATH:
			// The env namespace is added inside getXPathMapValue before fillNamespace runs.
			// Because existing prefixes are never replaced, a document prefix named "env" cannot
			// override it.
			XPathMapValue xpathMapValue = getXPathMapValue(valueType, mapContext);
			fillNamespace(valueType, xpathMapValue);
			mapValue = xpathMapValue;
			break;
		case COOKIE:
			mapValue = new MapValue(valueType.contentValue(), MapValue.MapType.COOKIE);
			break;
		case HEADER:
			// For headers, the content is used as both the name and the value.
			mapValue = new MapValue(valueType.contentValue(), MapValue.MapType.HEADER, valueType.contentValue());
			break;
		case LITERAL:
			// The "${null}" literal yields no MapValue, so the map is dropped by the caller.
			if(!"${null}".equals(valueType.contentValue()))
				mapValue = new MapValue(valueType.contentValue(), MapValue.MapType.LITERAL, valueType.contentValue());
			break;
		case PARAMETER:
			try {
					// The parameter value is resolved now and passed as text. On failure only a
					// warning is logged and null is returned.
					mapValue = new MapValue(valueType.contentValue(), MapValue.MapType.PARAMETER, serviceValueMapper.getValue(valueType).toString());
			}catch(MappingException e) {
				//log warning
				Object[] params = new Object[] { serviceNode.getNSName().getFullName(),
						serviceNode.getInteractionName(),
						e.getLocalizedMessage() };
				ICloudStreamsLogger.cloudServiceLogger.warn("0503.0217", params ,e);
			}
			break;
		case SERVICE:
			try {
				Object sourceValue = serviceValueMapper.getValue(valueType);
				// A SERVICE source becomes a LITERAL that carries the already-resolved value.
				mapValue = new MapValue(valueType.contentValue(), MapValue.MapType.LITERAL, (String) sourceValue);
			}catch(MappingException e) {
				//log warning
				Object[] params = new Object[] { serviceNode.getNSName().getFullName(),
						serviceNode.getInteractionName(),
						e.getLocalizedMessage() };
				ICloudStreamsLogger.cloudServiceLogger.warn("0503.0217", params ,e);
			}
			break;
		default: break;
		}
		return mapValue;
	}
	/**
	 * get XPath mapping type, context can be request (in) or response (out)
	 * @param valueType holds xpath value and source document
	 * @param mapContext
	 * @return XPathMapValue contains xpath value and prefix information map
	 */
	private XPathMapValue getXPathMapValue(ValueType valueType, String mapContext) {
		String xpathValue = valueType.contentValue();
		XPathMapValue xpathMapValue = null;
		ServiceContext serviceContext = ServiceContext.getContext(
				serviceNode.getServiceNodeModel(), valueType.getDocumentRef(),
				mapContext);
		// For example, "a:Quote" in requestBody becomes "/env:Envelope/env:Body/a:Quote" and gets
		// the SOAP envelope prefix. Other containers return the path unchanged with no env
		// declaration.
		if ("requestHeaders".equals(serviceContext.namespaceContainer())) {
			xpathMapValue =  new XPathMapValue("/env:Envelope/env:Header/" + xpathValue);
		} else if("requestBody".equals(serviceContext.namespaceContainer())) {
			xpathMapValue =  new XPathMapValue("/env:Envelope/env:Body/" + xpathValue);
		}else{
			return new XPathMapValue(xpathValue);
		}
		xpathMapValue.addNamespace("env", "http://schemas.xmlsoap.org/soap/envelope/");
		return xpathMapValue;
	}
	/**
	 * populate namespace context for XPath, called only for XPaths
	 * @param valueType
	 * @param xpathMapValue
	 */
	private void fillNamespace(ValueType valueType, XPathMapValue xpathMapValue) {
		// get referenceDoc
		NSRecord referenceDoc = (NSRecord) Namespace.current().getNode(
				valueType.getDocumentRef());
		// With no document or an empty one, only the env prefix, if any, is declared.
		if(referenceDoc == null || referenceDoc.getFieldCount() < 1) {
			return;
		}
		populateNamespace(referenceDoc, xpathMapValue);
	}
	/**
	 * populateNamespace e.g. /a:Body/b:GetQuote/c:symbol, a,b and c has their own prefix mapping
	 * using pre processed nsRecord field
	 * @param referenceDoc
	 */
	private void populateNamespace(NSRecord referenceDoc, XPathMapValue xpathMapValue) {
		NSField[] fieldList = referenceDoc.getFields();
		for (int j = 0; j < fieldList.length; j++) {
			NSField field = fieldList[j];
			// Nested records are walked depth first, so their fields register prefixes before the
			// record itself. The first namespace seen for a prefix wins.
			if (field instanceof NSRecord) {
				NSRecord record = (NSRecord) field;
				populateNamespace(record, xpathMapValue);
			}
			populateFieldNamespace(field, xpathMapValue);
		}
	}
	/**
	 * get field prefix, will be used to populate namespace
	 * @param field
	 */
	private void populateFieldNamespace(NSField field, XPathMapValue xpathMapValue) {
		// get fields qualified name
		String namespaceName = field.getQName().getNamespace();
		// Fields without a namespace contribute no prefix.
		if(namespaceName == null || namespaceName.isEmpty()) {
			return;
		}
		String localName = field.getQName().getLocalName().toString();

		// For example, name "b:GetQuote" with local name "GetQuote" gives index 2 and prefix "b".
		// An unprefixed name gives 0 and is skipped.
		int prefixIndexMarker = field.getName().indexOf(localName);

		if ((namespaceName != null) && (prefixIndexMarker > 1)) {
			String prefix = field.getName().substring(0,prefixIndexMarker - 1);
			// The first namespace bound to a prefix is kept, including env.
			if(!xpathMapValue.getNsDecls().containsKey(prefix)) {
				xpathMapValue.addNamespace(prefix, namespaceName);
			}
		}
	}
	
	/** 
	 * Description: Method to return parameter mappings only
	 * @return messageMappings Object for backend handling
	 * @throws CloudStreamsConnectorException for any mapping error
	 */
	public MessageMappings getParameterMappings() throws CloudStreamsConnectorException {
		MessageMappings messageMappings = new MessageMappings();
		CloudStreamsConnectorType connectorModel;
		try {
			connectorModel = CloudStreamsProviderManager.getInstance()
					.getConnectorModel(
							connectionDataNode.getProviderName(),
							connectionDataNode.getConnectorID());
		}catch(Exception e) {
			throw new CloudStreamsConnectorException(e);
		}

		//get current service metadata
		ServiceType serviceType = CloudstreamModelAccessor.getService(connectorModel, serviceNode.getServiceName());
		if(serviceType.getInteractions() != null) {
			if(interactionMapping != null ) {
				for(MapType mapType: interactionMapping) {
					String contextType = mapType.getContext();
					if("IN".equalsIgnoreCase(contextType)) {
						CloudStreamsMapType sourceMappingType = CloudStreamsMapType.valueOf(mapType.getSource().getType());
						CloudStreamsMapType targetMappingType = CloudStreamsMapType.valueOf(mapType.getTarget().getType());
						// Only SERVICE, IDATA or PARAMETER sources going to PARAMETER targets are
						// returned. Unlike getMessageMappings, there is no interceptor, no header
						// filter and no null check: a null MapValue is still added.
						if( (sourceMappingType == CloudStreamsMapType.SERVICE || sourceMappingType == CloudStreamsMapType.IDATA || sourceMappingType == CloudStreamsMapType.PARAMETER) && targetMappingType == CloudStreamsMapType.PARAMETER ) { 
							MapValue sourceMapValue = getMapValue(mapType.getSource(), contextType);
							MapValue targetMapValue = getMapValue(mapType.getTarget(), contextType);					
	
							MessageMap map = new MessageMap(ContextType.IN, mapType.isRequired());
							map.setSource(sourceMapValue);
							map.setTarget(targetMapValue);
							messageMappings.addMap(map);
						}
					} //mapContext if
				} // end of mapType
			} else {
				// Returns null when no mapping metadata was loaded, just as getMessageMappings
				// does.
				return null;
			}
		} else {
			return null;
		}
		return messageMappings;
	}

}
