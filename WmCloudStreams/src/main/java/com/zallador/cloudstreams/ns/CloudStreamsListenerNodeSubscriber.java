/*
 * Builds the streaming subscriber configuration for one listener node and registers it with the
 * subscriber manager. The constructor captures the node's model and name, and enable() then fills
 * one shared ListenerNodeSubscriberConfig in a fixed order: the channel (path parameters, headers,
 * content type, method), the provider and connection settings, the event destinations, the error
 * handler, and the event extractor and pre- and post-processors taken from the connector metadata.
 * After that, enable() initialises the subscriber and saves it under the listener alias.
 * disable(), processExtensions and setRuntTimeVarMap work on that same config object.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.ListenerClusterMode;
import com.zallador.cloudstreams.client.common.ListenerErrorHandler;
import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.listener.auth.ListenerAuthnConfig;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.AttributeType;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.EventType;
import com.zallador.cloudstreams.metadata.handler.model.ExtractorType;
import com.zallador.cloudstreams.metadata.handler.model.ListenerType;
import com.zallador.cloudstreams.metadata.handler.model.ProcessorType;
import com.zallador.cloudstreams.metadata.handler.model.ProcessorsType;
import com.zallador.cloudstreams.metadata.handler.model.SubscriberType;
import com.zallador.cloudstreams.ns.dispatcher.uri.CloudStreamsURIBuilder;
import com.zallador.cloudstreams.plm.CloudStreamsProvider;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.api.client.request.Header;
import com.zallador.cloudstreams.streaming.api.client.request.HttpMethod;
import com.zallador.cloudstreams.streaming.api.config.ConnectionConfig;
import com.zallador.cloudstreams.streaming.api.config.Destination;
import com.zallador.cloudstreams.streaming.api.config.DestinationType;
import com.zallador.cloudstreams.streaming.api.config.ErrorEventEsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.EsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.JournalLogDestination;
import com.zallador.cloudstreams.streaming.api.config.ProviderConfig;
import com.zallador.cloudstreams.streaming.api.config.ProxyConfig;
import com.zallador.cloudstreams.streaming.api.config.SSLConfig;
import com.zallador.cloudstreams.streaming.api.config.StreamingConfigManager;
import com.zallador.cloudstreams.streaming.api.config.listener.ListenerNodeSubscriberConfig;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.AttributeExtractor;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.AttributeExtractorFactory;
import com.zallador.cloudstreams.streaming.api.config.listener.event.processor.ProcessType;
import com.zallador.cloudstreams.streaming.api.config.listener.event.processor.Processor;
import com.zallador.cloudstreams.streaming.api.config.listener.event.processor.ProcessorFactory;
import com.zallador.cloudstreams.streaming.impl.SubscriberManager;
import com.zallador.cloudstreams.streaming.impl.client.cometd.SubscribeEventListenerMode;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cometd.bayeux.client.ClientSession;
import org.eclipse.jetty.http.HttpHeader;

public class CloudStreamsListenerNodeSubscriber {

	
	/**
	 * Source of every setting read here; it is also written back to, through initializeEventDocRef
	 * and setListenerErrorHandlerConfig.
	 */
	ListenerNodeModel listenerNodeModel;
	/**
	 * The single config object that each configure step fills in, and that enable() and disable()
	 * pass to the subscriber manager.
	 */
	ListenerNodeSubscriberConfig subscriberConfig;
	/**
	 * The listener node's name; used in log messages and header errors, to look the node up again,
	 * and as the key under which the subscriber is saved.
	 */
	String listenerAlias;
	/**
	 * Invoked only when the listener connection lacks the eh.isEnabled property, to read the error
	 * handler settings from the connector instead.
	 */
	private static final  String LISTENER_CONNECTION_GETCONFIG_SERVICE_NAMESPACE = "wm.cloudstreams.listener.connection:getConfiguration";
	
	/**
	 * The config is named after the node, and getListenerNode later relies on that name to fetch
	 * the node back from the listener node manager.
	 */
	public CloudStreamsListenerNodeSubscriber(
			CloudStreamsListenerNode listenerNode) throws DetailedException {
		this.listenerNodeModel = listenerNode.getListenerNodeModel();
		this.listenerAlias = listenerNode.getNodeName();
		this.subscriberConfig = new ListenerNodeSubscriberConfig();
		this.subscriberConfig.setName(listenerNode.getNodeName());
	}

	/**
	 * Reads the "service" and "log" child documents of the action data, in that order, and turns
	 * each one that is present into a destination. The list is cleared first so that a repeated
	 * enable() does not pile up destinations; when the action data is null, the existing list is
	 * left as it is.
	 */
	private void configureDestinations() {
        IData actionIData = this.listenerNodeModel.getCloudStreamsActionData();
        if(actionIData != null){
	        IData serviceActionIData = IDataUtil.getIData(actionIData.getCursor(), "service");
	        IData logActionIData = IDataUtil.getIData(actionIData.getCursor(), "log");
	        
	        IData[] actionArray = {serviceActionIData, logActionIData};
	        List<Destination> destinations = subscriberConfig.getDestinations();
	        destinations.clear();
	        Destination destination=null;
	        for (IData action : actionArray) {
				if( action != null){
					// Null when the action has neither a service name nor a log level; in that
					// case nothing is added.
					destination = getDestination(action);
					
					//Add EventDoc information to destination
					String eventNamespace = listenerNodeModel.getEventNamespace();
					String eventDocRef = listenerNodeModel.getEventDocRef();
					// The event document reference is resolved lazily from the event's namespace
					// node when the model does not hold one yet.
					if(StringUtil.isNullEmptyOrBlankString(eventDocRef)){
						NSNode namespaceNode = Namespace.current().getNode(eventNamespace);
						listenerNodeModel.initializeEventDocRef(namespaceNode);
						eventDocRef = listenerNodeModel.getEventDocRef();
					}
					
					// The event namespace is recorded as the doc provider only when a reference
					// exists and differs from that namespace, ignoring case; when the two names
					// are equal, the provider is left unset.
					if(!StringUtil.isNullEmptyOrBlankString(eventDocRef) && !eventNamespace.equalsIgnoreCase(eventDocRef) 
							&& destination != null){
						destination.setEventDocProvider(eventNamespace);
					}
					
					if(destination != null){
						destinations.add(destination);
					}
				}
			}
	    }
	}
	
	private void initializeSubscriberConfig() throws DetailedException {
		// Custom parameter defaults are substituted into the subscriber path before the channel is
		// created, so the channel gets the final path.
		String parameterizedChannelPath = handleParameters(listenerNodeModel, listenerNodeModel.getSubscriberPath());
		DefaultChannel channel = new DefaultChannel(parameterizedChannelPath);
		channel = handleHeaders(listenerNodeModel, channel);
		List<Header> headers = channel.getHeaders();
		if(headers != null && headers.size() > 0){
			for( Header header : headers){
				// The match on the header name ignores case; if several Content-Type headers have
				// non-blank values, the last one wins.
				if(header.getName().equalsIgnoreCase("Content-Type") && !StringUtil.isNullEmptyOrBlankString(header.getValue())){
					channel.setContentType(header.getValue());
				}
			}
		}
		// Falls back to application/json when no Content-Type header supplied a value.
		if(channel.getContentType() == null){
			channel.setContentType("application/json");
		}
		
		String subscriberMethod = listenerNodeModel.getSubscriberMethod();
		// With a blank method, the channel keeps whatever method DefaultChannel starts with.
		if(!StringUtil.isNullEmptyOrBlankString(subscriberMethod)){
			channel.setMethod(HttpMethod.valueOf(subscriberMethod));
		}
		subscriberConfig.setChannel(channel);
		subscriberConfig.setEnabled(true);
	}
	
	/**
	 * Puts each custom parameter's default value into a pipeline under its name and lets
	 * CloudStreamsURIBuilder expand the path template from it. With no parameters, the path comes
	 * back unchanged; builder failures are rethrown as DetailedException.
	 */
	private String handleParameters(ListenerNodeModel listenerNodeModel, String channelPath) throws DetailedException {
		CustomParameter[] customParameters = listenerNodeModel.getCustomParameters();
		IData paramPipeline = IDataFactory.create();
		String generatedURIString = channelPath;
		if(customParameters != null && customParameters.length > 0){
			
			for( CustomParameter customParameter : customParameters){
				String name = customParameter.getName();
				String value = customParameter.getDefaultValue();
				ValuesEmulator.put(paramPipeline, name, value);
			}
	        CloudStreamsURIBuilder builder = null;
			try {
				builder = new CloudStreamsURIBuilder( customParameters, paramPipeline);
				generatedURIString =  builder.generate(channelPath);
			} catch (CloudStreamsConnectorException e) {
				throw new DetailedException(e);
			}
		}
		return generatedURIString;
	}

	private DefaultChannel handleHeaders(ListenerNodeModel listenerNodeModel,
			DefaultChannel channel) throws DetailedException {
		// Every header name is validated, even for inactive headers. A mandatory header with a
		// blank default stops enabling with message 0504.0089. A header is added when it is
		// mandatory or active, so an optional inactive header is dropped.
		CustomHeader[] customHeaders = listenerNodeModel.getCustomHeaders();
		if( customHeaders != null && customHeaders.length > 0){
			for( CustomHeader customHeader : customHeaders){
				String headerName = customHeader.getNsName();
				String headerVal = (String) customHeader.getDefaultValue();
				boolean isMandatory = customHeader.isMandatory();
				boolean isActive = customHeader.isActive();
				validateHeader(headerName, listenerAlias);
				if(isMandatory && StringUtil.isNullEmptyOrBlankString(headerVal)){
					String msg = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0089",
							new Object[] { headerName }).getMessage();
					throw new DetailedException(msg);
				}
				if(isMandatory || isActive){
					channel.getHeaders().add(new Header(headerName, headerVal));
				}
			}
		}

		return channel;
	}
	
	/**
	 * A name is accepted only when Jetty's HttpHeader.CACHE knows it. For any other name, get
	 * returns null and enabling fails with message 0504.0090, naming the header and the listener.
	 */
	private void validateHeader(String name, String listenerAlias) throws DetailedException {
		if(HttpHeader.CACHE.get(name) == null){
			String msg = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0090",
					new Object[] { name, listenerAlias }).getMessage();
			throw new DetailedException(msg);
		}
	}
	
	/**
	 * Two property sources are merged here. The endpoint and the Bayeux backoff settings come from
	 * the listener's own connection group properties, while SSL, timeouts and proxy come from the
	 * connection data node named by the model's default connection.
	 */
	private void configureProviderConfig() throws DetailedException{
		
		IData listenerConnectionGroupProperties = listenerNodeModel.getConnectionGroupProperties();
		CloudstreamConnectionDataNode connectionDataNode = getListenerConnectionNode();
		IData connectionGroupProperties = connectionDataNode.getConnectionGroupProperties();
		
		ProviderConfig providerConfig = new ProviderConfig();
		providerConfig.setEndpoint(ValuesEmulator.getString(listenerConnectionGroupProperties, "hp.endpoint"));
		String connectionType = listenerNodeModel.getConnectionType();
		providerConfig.setType(ConnectionType.getClientType(connectionType));
		SSLConfig sslConfig = new SSLConfig();
		sslConfig.setTrustStoreAlias(ValuesEmulator.getString(connectionGroupProperties, "cn.truststoreAlias"));
		sslConfig.setKeyStoreAlias(ValuesEmulator.getString(connectionGroupProperties, "cn.keystoreAlias"));
		sslConfig.setClientKeyAlias(ValuesEmulator.getString(connectionGroupProperties, "cn.clientKeyAlias"));
		String hostnameVerifier = ValuesEmulator.getString(connectionGroupProperties, "cn.hostnameVerifier");
		// Certificate validation is switched on only for this exact verifier class name; any other
		// value leaves SSLConfig's own default in place.
		if("org.apache.http.conn.ssl.DefaultHostnameVerifier".equals(hostnameVerifier)){
			sslConfig.setValidateCerts(true);
		}
		providerConfig.setSslConfig(sslConfig);
		
		ConnectionConfig connectionCfg = new ConnectionConfig();
		// Long.valueOf throws NumberFormatException when the property is missing or not numeric,
		// so both timeouts must be present.
		connectionCfg.setConnectTimeout(Long.valueOf(ValuesEmulator.getString(connectionGroupProperties, "cn.connectTimeout")));
		connectionCfg.setReadTimeout(Long.valueOf(ValuesEmulator.getString(connectionGroupProperties, "cn.readTimeout")));
		ProxyConfig proxyConfig = new ProxyConfig();
		proxyConfig.setProxyAlias(ValuesEmulator.getString(connectionGroupProperties, "cn.webproxyAlias"));
		// The default proxy flag is set whether or not a proxy alias is configured.
		proxyConfig.setUseDefaultProxy(true);
		connectionCfg.setProxyConfig(proxyConfig);
		
		// The backoff and message size limits are read only for Bayeux long-polling connections;
		// ConnectionType.valueOf needs the stored type to match a constant name exactly.
		if(ConnectionType.bayeux_http_long_polling.equals(ConnectionType.valueOf(connectionType))){
			connectionCfg.setBackoffIncrement(Long.valueOf(ValuesEmulator.getString(listenerConnectionGroupProperties, "bu.backoffIncrement")));
			connectionCfg.setMaxBackoff(Long.valueOf(ValuesEmulator.getString(listenerConnectionGroupProperties, "bu.maxBackoff")));
			connectionCfg.setMaxMessageSize(Long.valueOf(ValuesEmulator.getString(listenerConnectionGroupProperties, "bu.maxMessageSize")));
		}
		connectionCfg.setAuthnConfig(new ListenerAuthnConfig(connectionDataNode));
		providerConfig.setConnectionConfig(connectionCfg);
		providerConfig.setName(connectionDataNode.getProviderName());
		subscriberConfig.setProviderConfig(providerConfig);
		// The runtime state callback receives the listener node, fetched again from the manager by
		// this subscriber's name.
		subscriberConfig.setRuntimeStateCallback(new ListenerRuntimeStateCallback( getListenerNode() ) );
	}
	
	/**
	 * Returns the associated listener connection node
	 * @return
	 * @throws DetailedException
	 */
	private CloudstreamConnectionDataNode getListenerConnectionNode() throws DetailedException {
		// Fails with message 0503.0142 when the named connection is disabled, so enable() stops
		// before any destinations or processors are set up.
		String connectionName = listenerNodeModel.getDefaultConnectionName();
		CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionName);
		if(!connectionDataNode.isConnectionEnabled()){
			throw new DetailedException(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage(
					"0503.0142", new String[] { connectionName }).getMessage());
		}
		return connectionDataNode;
	}
	
	/**
	 * Returns the listener node associated for this subscriber
	 * @return
	 * @throws DetailedException
	 */
	private CloudStreamsListenerNode getListenerNode() throws DetailedException{
		// This name is the node name set in the constructor.
		String listenerName = subscriberConfig.getName();
		CloudStreamsListenerNode listenerNode = CloudStreamsListenerNodeManager.getManager().getListenerNode(listenerName);
		return listenerNode;
	}

	/**
	 * A service name takes priority over a level: an action that has both becomes an ESB
	 * destination. Returns null when neither is set, or when DestinationType.get does not resolve
	 * the chosen type.
	 */
	protected static Destination getDestination(IData actionIData) {
		String destType = null;
		Object destination = null;
		String svcName = null;
		String level = null;
        svcName = IDataUtil.getString(actionIData.getCursor(), "name");
        level = IDataUtil.getString(actionIData.getCursor(), "level");
        if (!StringUtil.isNullEmptyOrBlankString(svcName))
        	destType = "ESB";
        else if (!StringUtil.isNullEmptyOrBlankString(level)) {
        	destType = "JOURNAL_LOG";
        }
        if (destType != null) {
          DestinationType type = DestinationType.get(destType);
          if (type != null)
            switch (type) {
            case ESB:
              String runAsUser = IDataUtil.getString(actionIData.getCursor(), "runAsUser");
              destination = configureESBDestination(svcName, runAsUser);
              break;
            case JOURNAL_LOG:
            	destination = configureJournalLogDestination(level);
            	break;
        	default:
        		break;
            }
        }
        return (Destination)destination;
    }

	private static JournalLogDestination configureJournalLogDestination(String levelValue) {
		JournalLogDestination dest = new JournalLogDestination();
		// The level is upper-cased before the lookup, so "error" is looked up as "ERROR".
		dest.setLevel(JournalLogDestination.Level.get(levelValue.toUpperCase()));
		return dest;
	}
	
	private static EsbServiceDestination configureESBDestination(String svcName, String runAs) {
		EsbServiceDestination esbDest=new EsbServiceDestination();
    	esbDest.setServiceName(svcName);
    	// Only null or empty falls back to "Default"; a value made only of blanks is kept as
    	// given.
    	if(runAs != null && !runAs.isEmpty())
    	  esbDest.setRunAs(runAs);
    	else {
    	  esbDest.setRunAs("Default");  
    	}
    	return esbDest;
    }

	/**
	 * Looked up from the ConfigUtil bean container on every call, not cached.
	 */
	protected SubscriberManager getSubscriberManager() {
		return (SubscriberManager)ConfigUtil.getInstance().getBean("subscriberManager");
	}

	protected StreamingConfigManager getStreamingConfigManager() {
		return (StreamingConfigManager)ConfigUtil.getInstance().getBean("streamingConfigManager");
	}
	
	/**
	 * The order matters: configureProviderConfig can throw for a disabled connection, which leaves
	 * the channel set but no subscriber initialised. The extractor must be in place before the
	 * DuplicateChecker check, which reads its id attributes.
	 */
	public void enable() throws DetailedException {
		this.initializeSubscriberConfig();
		this.configureProviderConfig();
		this.configureDestinations();
		this.configureErrorHandler();
		
		//Checking for valid event extractor and consumers configuration.
		EventType event = getListenerSubscribeEvent();
		// Without a matching event in the connector metadata, no extractor or processors are
		// configured, but the subscriber is still initialised and saved.
		if (event != null) {
		      ExtractorType extractor = event.getExtractor();
		      if ((extractor != null) && (extractor.getAttributes() != null) && (extractor.getAttributes().getAttribute() != null)) {
		        configureEventAttributeExtractor(extractor.getSource(), extractor.getAttributes().getAttribute());
		      }
		      //Checking for Consumers node property
		      ListenerClusterMode clusterProcessingMode = listenerNodeModel.getEventClusterMode();
		      ICloudStreamsLogger.LISTENER_LOG_RES.logger().debug("9999.9999", "["+this.listenerAlias+"]- Cluster processing mode: "+ clusterProcessingMode);
		      // Converts the node's cluster mode into the listener mode used to filter processors.
		      SubscribeEventListenerMode currentProcessingMode = SubscribeEventListenerMode.getProcessingMode(clusterProcessingMode);
		      ICloudStreamsLogger.LISTENER_LOG_RES.logger().debug("9999.9999", "["+this.listenerAlias+"]- Current processing mode: "+ currentProcessingMode);
		      configurePreProcessors(event, currentProcessingMode);
		      // Duplicate checking needs id attributes to recognise the same event across nodes.
		      if (subscriberConfig.getPreProcessors().get("DuplicateChecker") != null) {
			      AttributeExtractor attributeExtractor = subscriberConfig.getAttributeExtractor();
			      // Without an extractor, or with no id attributes, warning 0504.0086 is logged. A
			      // multinode listener additionally logs 0504.0087 and is downgraded to single
			      // node; the downgrade affects only the post-processors, because the
			      // pre-processors were already chosen with the original mode.
			      if((attributeExtractor == null) || (attributeExtractor != null && attributeExtractor.getIdAttributes().isEmpty())){
			    	// Duplicate checking without id attributes falls back to single node processing
			    	  ICloudStreamsLogger.LISTENER_LOG_RES.logger().warn("0504.0086", new String[]{this.listenerAlias});
			    	  if(SubscribeEventListenerMode.MULTINODE.equals(currentProcessingMode)){
			    		  ICloudStreamsLogger.LISTENER_LOG_RES.logger().warn("0504.0087", new String[]{this.listenerAlias});
			    		  currentProcessingMode = SubscribeEventListenerMode.SINGLENODE;
			    	  }
			      }
		      }

		      configurePostProcessors(event, currentProcessingMode);
		}
		// The subscriber is initialised first and then saved under the alias.
		this.getSubscriberManager().initSubscriber(subscriberConfig);
		this.getStreamingConfigManager().saveSubscriber(listenerAlias, subscriberConfig);
	}
	
	/**
	 * This method retrieves the errorhandler configuration from the listener connection
	 * and sets ErrorEventEsbServiceDestination for the subscriber if it is enabled . 
	 */
	private void configureErrorHandler() {
		
		try {
			CloudStreamsListenerNode listenerNode = CloudStreamsListenerNodeManager.getManager().getListenerNode(listenerAlias);
			IData listenerNodeData = listenerNode.getAsData();
			IData connectionGroupProperties = (IData)IDataWmPathProcessor.getNode(listenerNodeData, "cloudNodeProperties/connectionGroupProperties");
			IDataMap connectionMap = new IDataMap(connectionGroupProperties); 
			// When the connection group lacks eh.isEnabled, the error handler settings are fetched
			// from the connector service, which stores them on the model before the check below.
			if(!(connectionMap.containsKey("eh.isEnabled"))){
				//If listener connection having old property values then read the values from managed object. 
				retrieveErrorHandlerConfigFromConnector();
			}
			if (listenerNodeModel.isErrorHandlerEnabled()) {
				ICloudStreamsLogger.LISTENER_LOG_RES.logger().info("9999.9999",
						"Registering errorhandler for listener " + this.listenerAlias);
				// The enabled flag, service, run-as user, callback, retry count and connector ID
				// all come from the model, possibly just updated by
				// retrieveErrorHandlerConfigFromConnector.
				ErrorEventEsbServiceDestination errorEventEsbConfig = new ErrorEventEsbServiceDestination(listenerNodeModel.isErrorHandlerEnabled(),
						listenerNodeModel.getErrorHandlerService(), listenerNodeModel.getErrorHandlerRunAsUser(),
						listenerNodeModel.getErrorHandlerCallbackService(), listenerNodeModel.getErrorHandlerRetryCount(), 
						listenerNodeModel.getConnectorID());
						subscriberConfig.setErrorHandlerCallbackDestination(errorEventEsbConfig);
			}
		} catch (DetailedException e) {
			ICloudStreamsLogger.LISTENER_LOG_RES.logger().error("9999.9999",
					"Error while configuring errorhandler for listener" + this.listenerAlias, e);
		}
	}
	
	/**
	 * This method invokes wm.cloudstreams.listener.connection:getConfiguration service
	 * to retrieve the errorhandler properties and sets ListenerErrorHandler instance 
	 * to ListenerNodeModel object
	 */
	private void retrieveErrorHandlerConfigFromConnector() {
		// These defaults (disabled, zero retries, empty strings) remain for any property the
		// service output does not provide.
		boolean isErrorHandlerEnabled = false;
		int retryCount = 0;
		String listenerErrorHandlerService = "";
		String listenerCallbackService = "";
		String runAsUser = "";
		String providerName = "";
		String connectorID = "" ; 
		String listenerConnectionType = ""; 
		String currentlistenerName = "";
		
		currentlistenerName = listenerNodeModel.getListenerName();
		connectorID = listenerNodeModel.getConnectorID();	
		providerName = listenerNodeModel.getProviderName();
		listenerConnectionType = listenerNodeModel.getConnectionType();
			
		// Nothing is invoked unless the provider name is set and the provider manager knows that
		// provider; otherwise the model keeps its current error handler settings.
		if(providerName != null) {
			// Get the CloudStreamsProvider which this connection belongs to ( if there is any)
			CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance().getProvider(providerName);
			if(provider != null) {
				IData inputPipeline = IDataFactory.create();
				IDataCursor inCursor = inputPipeline.getCursor();
				IDataUtil.put(inCursor, "providerName", providerName); 
				IDataUtil.put(inCursor, "connectorID", connectorID);
				IDataUtil.put(inCursor, "listenerConnectionType", listenerConnectionType);
				IDataUtil.put(inCursor, "listenerName", currentlistenerName);
				IData outputPipeline = null;
		        Session session = new Session("RETRIEVE_LISTENER_CONN_GETCONFIG FOR LISTENER:: "+this.listenerAlias);
				try {
					InvokeState invState = InvokeState.create();
					invState.setCheckAccess(false);
					// On failure the error is logged and outputPipeline stays null, so the model
					// is left unchanged.
					outputPipeline = Service.doInvoke(NSName.create(LISTENER_CONNECTION_GETCONFIG_SERVICE_NAMESPACE), session, inputPipeline);
					
				} catch (Exception e) {
					ICloudStreamsLogger.LISTENER_LOG_RES.logger().error("9999.9999",
							"Error while retrieving listener connection configuration for " + this.listenerAlias, e);
				}
				if(outputPipeline != null) {
					IDataCursor outputPipelineCursor = outputPipeline.getCursor();
					IData[] connectionGroups = (IData[]) IDataUtil.get(outputPipelineCursor, "connectionGroupProperties");
					// Only groups whose groupType is "errorHandler" are read; within them, each
					// field's defaultValue is stored according to its propertyKey. Boolean.valueOf
					// yields true only for "true" in any case, and Integer.valueOf throws on a
					// non-numeric retry count.
					for(IData connGroup : connectionGroups) { 
					    String groupType = IDataUtil.getString(connGroup.getCursor(), "groupType"); 
					    if (groupType.equals("errorHandler")) { 
					        IData[] fields = (IData[]) IDataUtil.get(connGroup.getCursor(), "fields"); 
					        for(IData field : fields) { 
					            String propertyKey = IDataUtil.getString(field.getCursor(), "propertyKey");
					            if (propertyKey.equals("eh.isEnabled")) {
					          	  	String propertyValue = IDataUtil.getString(field.getCursor(), "defaultValue");
					          	  	isErrorHandlerEnabled = Boolean.valueOf(propertyValue);
					            } else if (propertyKey.equals("eh.retryCount")) {
					            	String propertyValue = IDataUtil.getString(field.getCursor(), "defaultValue");
					          	  	retryCount = Integer.valueOf(propertyValue);
					            } else if (propertyKey.equals("eh.errorHandlerServiceName")) {
					          	  	String propertyValue = IDataUtil.getString(field.getCursor(), "defaultValue");
					          	  	listenerErrorHandlerService = propertyValue;
					            }else if (propertyKey.equals("eh.callbackServiceName")) {
					          	  	String propertyValue = IDataUtil.getString(field.getCursor(), "defaultValue");
					          	  	listenerCallbackService = propertyValue;
					            } else if (propertyKey.equals("eh.runAsUser")) {
					          	  	String propertyValue = IDataUtil.getString(field.getCursor(), "defaultValue");
					          	  	runAsUser = propertyValue;
					           }
					        } 
					    } 
					}
					// Stored even when no errorHandler group was found, in which case it carries
					// the defaults above.
					ListenerErrorHandler listenerErrorHandler = new ListenerErrorHandler(isErrorHandlerEnabled, retryCount, 
							listenerErrorHandlerService, listenerCallbackService, runAsUser);
					this.listenerNodeModel.setListenerErrorHandlerConfig(listenerErrorHandler);
				}
			}
		}
	}
	
	private void configurePostProcessors(EventType event, SubscribeEventListenerMode currentProcessingMode) {
	    // Uses the mode passed in, which may already have been downgraded to single node by the
	    // duplicate check.
	    subscriberConfig.setPostProcessors(getProcessors(ProcessType.POSTPROCESS, event.getPostProcessors(), currentProcessingMode));
	    ICloudStreamsLogger.LISTENER_LOG_RES.logger().debug("9999.9999", "["+this.listenerAlias+"]- Configured post-processors: "+ subscriberConfig.getPostProcessors());
	}
	
	private void configurePreProcessors(EventType event, SubscribeEventListenerMode currentProcessingMode) {
	    subscriberConfig.setPreProcessors(getProcessors(ProcessType.PREPROCESS, event.getPreProcessors(), currentProcessingMode));
	    ICloudStreamsLogger.LISTENER_LOG_RES.logger().debug("9999.9999", "["+this.listenerAlias+"]- Configured pre-processors: "+ subscriberConfig.getPreProcessors());
	  }
	
	/**
	 * Starts from the factory's default processors for this process type and mode, then adds the
	 * event's configured processors. A processor with a blank mode applies to every mode;
	 * otherwise its upper-cased mode must equal the current one, so a "multinode" processor is
	 * skipped for a SINGLENODE listener.
	 */
	private Map<String, Processor> getProcessors(ProcessType processType, ProcessorsType processors, SubscribeEventListenerMode listenerMode) {
	    Map<String, Processor> processorMap = ProcessorFactory.getDefaultProcessors(processType, listenerMode, this.listenerAlias);
	    if (processors != null) {
	      List<ProcessorType> processorTypeList = processors.getProcessor();
	      if ((processorTypeList != null) && (!processorTypeList.isEmpty())) {
	        for (ProcessorType processor : processorTypeList) {
	          boolean addProcessor = !StringUtil.isNullEmptyOrBlankString(processor.getMode()) ? listenerMode.equals(SubscribeEventListenerMode.valueOf(processor.getMode().toUpperCase())) : true;
	          if (addProcessor) {
	            Processor processorToAdd = ProcessorFactory.getProcessor(processor.getName(), processor.getNsname(), this.listenerAlias);
	            // A processor is added only when the factory returns one and the map has no entry
	            // under the upper-cased name; it is stored under the name exactly as configured.
	            if ((processorToAdd != null) && (processorMap.get(processor.getName().toUpperCase()) == null)) {
		          ICloudStreamsLogger.LISTENER_LOG_RES.logger().info("9999.9999", "Adding " +processorToAdd.getName()+ " processor for "+ listenerMode + " mode listener " + this.listenerAlias);
	              processorMap.put(processor.getName(), processorToAdd);
	            }
	          }
	        }
	      }
	    }
	    return processorMap;
	  }

	/**
	 * Copies each attribute's name, path and id flag, then lets the factory choose the extractor
	 * for the given source.
	 */
	private void configureEventAttributeExtractor(String source, List<AttributeType> extractorAttributes) {
	    List<Attribute> extractAttributes = new ArrayList<>();
	    for (AttributeType attributeType : extractorAttributes) {
	      extractAttributes.add(new Attribute(attributeType.getName(), attributeType.getPath(), attributeType.isId()));
	    }
	    subscriberConfig.setAttributeExtractor(AttributeExtractorFactory.getExtractor(source, extractAttributes));
	  }

	/**
	 * Finds the listener in the connector model by name, then the subscriber within it by
	 * subscriber name. The search ends at the first matching listener even if none of its
	 * subscribers match, and null is returned when nothing matches. Connector exceptions are
	 * rethrown as DetailedException.
	 */
	private EventType getListenerSubscribeEvent() throws DetailedException {
	    EventType event = null;
	    try {
	      CloudStreamsConnectorType connectorModel = CloudStreamsProviderManager.getInstance().getConnectorModel(this.listenerNodeModel.getProviderName(), this.listenerNodeModel.getConnectorID());
	      List<ListenerType> listeners = connectorModel.getListeners();
	      for (ListenerType listenerType : listeners) {
	        if (this.listenerNodeModel.getListenerName().equals(listenerType.getName()))
	        {
	          for (SubscriberType subscriberType : listenerType.getSubscribers().getSubscriber()) {
	            if (this.listenerNodeModel.getSubscriberName().equals(subscriberType.getName())) {
		          event = subscriberType.getEvent();
		          break;
	            }
	          }
	          break;
	        }
	      }
	    } catch (com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException e) {
	      throw new DetailedException(e);
	    }
	    return event;
	  }
	
	public void disable() {
		// Passes the same config object that enable() initialised.
		this.getSubscriberManager().disableSubscriber(subscriberConfig);
	}
	
	/**
	 * Stores the extension map keyed by extension ID on the shared config.
	 */
	public void processExtensions(Map<String, ClientSession.Extension> extIdInstanceMap){
		subscriberConfig.setExtIdInstanceMap(extIdInstanceMap);
	}
	
	public void setRuntTimeVarMap(IDataMap addInputMap)
	{
		// Stores the runtime variables map on the shared config, under the method's own name.
		subscriberConfig.setRuntTimeVarMap(addInputMap);
	}

}
