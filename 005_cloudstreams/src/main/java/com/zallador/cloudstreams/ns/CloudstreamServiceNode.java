package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.CustomConnectionGroup;
import com.zallador.cloudstreams.client.common.CustomField;
import com.zallador.cloudstreams.client.common.ParameterName;
import com.zallador.cloudstreams.client.common.ParameterValue;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.zallador.cloudstreams.connection.CloudStreamsConnectionHelper;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.deployment.collectionkeys.RegistryFacade;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.dispatcher.ICloudStreamsServiceDispatcher;
import com.zallador.cloudstreams.ns.dispatcher.ServiceDispatcherFactory;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.zallador.pg.config.ProductType;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.ProductUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.HasPersistedFiles;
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
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.passman.PasswordManagerException;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.resource.ResourceException;

/**
 * 
 * This represents a cloudstream service. Any service defined for any backend service will be represented as an object of this class.
 * This will carry the details in the associated tree structure and the information can be used for invoking the service.
 * 
 *
 */
public abstract class CloudstreamServiceNode extends BaseService implements HasPersistedFiles {
	static final String UNREGISTER_CONNECTOR_SERVICE = "unregisterConnectorService";
	static final String UNREGISTER_CONNECTOR_SERVICE_INPUT = "unregisterConnectorServiceInput";
	static final String REGISTER_CONNECTOR_SERVICE = "registerConnectorService";
	static final String CLOUDSTREAMS_INTEGRATION_COLLECTIONKEY = "cloudstreams.integration.collectionkey";
	static final String REGISTER_CONNECTOR_SERVICE_INPUT = "registerConnectorServiceInput";
	static final String CONNECTOR_SERVICE_PACKAGE = "connectorServicePackage";
	static final String COLLECTION_KEY = "collectionKey";
	static final String CONNECTOR_SERVICE_NAME = "connectorServiceName";	
	static final String VIRTUAL_SERVICE_NAME = "virtualServiceName";
	
	static{
		// Runs once when the class loads, before any node of this type is created.
		ProductUtils.setProduct( ProductType.CLS );
	}
	

	/**
	 * Namespace node type string. This used for referencing the
	 * Cloudstream service node.
	 */
	public static final String NSTYPENAME = "CloudService";

	
	/**
	 * Version written as the cloud node version.
	 */
	public static final int CURRENT_VERSION = 1;
	
	/**
	 * Suffixes of the input and output signature names.
	 */
	private static final String INPUT_SIG = "Input";
	private static final String OUTPUT_SIG = "Output";

	
	/**
	 * Service node model carries the IM model information
	 */
	protected ServiceNodeModel serviceNodeModel;
	
	/**
	 * Runtime information of the service node.
	 */
	protected ServiceRuntimeInfo serviceRuntimeInfo;
	
	/**
	 * Flag to indicate if the connector was registered.
	 */
	protected boolean isConnectorServiceRegistered = false;
	
	/**
	 * Constructor for CloudstreamServiceNode.
	 * @param pkg Package
	 * @param name NSName
	 * @param nsServiceType NSServiceType
	 */
	public CloudstreamServiceNode(com.wm.app.b2b.server.Package pkg, NSName name, NSServiceType nsServiceType) {
		super(pkg, name, nsServiceType);
		serviceNodeModel = ServiceNodeModel.create(nsServiceType);
        serviceRuntimeInfo = new ServiceRuntimeInfo(this);
	}

	/**
	 * Constructor for the Cloudstream service node which takes the connection information and the model information as arguments.
	 * @param pkg Package
	 * @param name NSName
	 * @param nsServiceType NSServiceType
	 * @param providerName String
	 * @param connectorID String
	 * @param defaultConnectionName String
	 * @param serviceName String
	 * @param virtualServiceName String
	 * @param interactionName String
	 */
	public CloudstreamServiceNode(com.wm.app.b2b.server.Package pkg, NSName name, NSServiceType nsServiceType,String providerName, String connectorID, String defaultConnectionName, String serviceName, String virtualServiceName, String interactionName) {
		super(pkg, name, nsServiceType);
	   	serviceNodeModel = ServiceNodeModel.create(nsServiceType, providerName, connectorID, interactionName, defaultConnectionName, serviceName, virtualServiceName);
	   	serviceRuntimeInfo = new ServiceRuntimeInfo(this);
	}
	
	/**
	 * Gets the virtual service name associated with this Cloudstreams service node.
	 * @return virtualServiceName
	 */
	public String getVirtualServiceName() {
		return serviceNodeModel.getVirtualServiceName();
	}

	/**
	 * Gets the interaction name associated with this Cloudstreams service node.
	 * @return interactionName
	 */
	public String getInteractionName() {
		return serviceNodeModel.getInteractionName();
	}
	
	/**
	 * Gets the service name associated with this Cloudstreams service node.
	 * @return serviceName
	 */
	public String getServiceName() {
		return serviceNodeModel.getServiceName();
	}

	/**
	 * Gets the connector ID associated with this Cloudstreams service node.
	 * @return connectorID
	 */
	public String getConnectorID() {
		return serviceNodeModel.getConnectorID();
	}
	
	/**
	 * Gets the provider name associated with this Cloudstreams service node.
	 * @return providerName
	 */
	public String getProviderName() {
		return serviceNodeModel.getProviderName();
	}
	
	/**
	 * Invokes the service with the given pipeline.
	 */
	public IData baseInvoke(IData pipeline) throws Exception {
		try {
			invokeService(pipeline);
		} catch (Throwable th) {
			// DetailedServiceException is rethrown as is. Any other Throwable, Errors included, is
			// wrapped with the node name and its message.
			if (th instanceof DetailedServiceException) {
				throw (DetailedServiceException)th;
			}
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0109", new String[] { getNSName().getFullName(), th.getLocalizedMessage() }).getMessage(), th);
		}

		// Results and faults are written into the same pipeline object that was passed in.
		return pipeline;
	}

	/**
	 * Invokes the service with a Values pipeline.
	 */
	@Override
	public Values baseInvoke(Values pipe) throws Exception {
		IData result = baseInvoke((IData)pipe);
		// Return it as is when the result is already Values; otherwise wrap it.
		if (result != null && result instanceof Values) {
			return (Values)result;
		} else {
			return Values.use(result);
		}
	}

	/**
	 * Used to get the CloudstreamService node values as data.
	 */
	public IData getAsData() {
		return getValues();
	}

	/**
	 * Updates the CloudstreamService node from the given data.
	 */
	public void setFromData(IData values) {
		// setValues reads a Values cursor, so the IData is converted first.
		setValues(CloudstreamNodeUtils.iDataToValues(values));
	}

	/**
	 * This method is called in order to make changes to the node properties.
	 */
	@Override
	public void setValues(Values values) {
		// Base properties are applied before the cloud properties and the signature update.
		super.setValues(values);
		
		IDataCursor cursor = values.getCursor();
		IData node = IDataUtil.getIData(cursor, "cloudNodeProperties");
		IDataMap nodeMap = new IDataMap(node);
		// Read both names before setModelIData; after that call the model no longer holds the old
		// name.
		String newVSName = nodeMap.getAsString(VIRTUAL_SERVICE_NAME);
		String oldVSName = serviceNodeModel.getVirtualServiceName();
		
		serviceNodeModel.setModelIData(nodeMap.getIData());

		cursor.destroy();
		
		// Re-register only when the virtual service name changed. The old name is passed
		// explicitly because the model already holds the new one, so registerConnectorService
		// registers the new name.
		if(!Objects.equals(newVSName, oldVSName)) {
			unregisterConnectorService(oldVSName);
			registerConnectorService();
		}

		// Runs after the model update so the signature matches the current node name.
		updateSignature();
	}

	/**
	 * This method is called in order to make changes to the node properties.
	 */
	@Override
	public void setNodeValues(Values v) {
		super.setNodeValues(v);
		
		IDataCursor cursor = v.getCursor();
		IData node = IDataUtil.getIData(cursor, "cloudNodeProperties");
		IDataMap nodeMap = new IDataMap(node);
		String newVSName = nodeMap.getAsString(VIRTUAL_SERVICE_NAME);
		String oldVSName = serviceNodeModel.getVirtualServiceName();
		
		serviceNodeModel.setModelIData(node);
		cursor.destroy();
		
		if(!Objects.equals(newVSName, oldVSName)) {
			unregisterConnectorService(oldVSName);
			registerConnectorService();
		}

		updateSignature();
	}
	
	
	/**
	 * After a rename, the first input and output fields follow the node name, e.g. "oldInput" on
	 * node "getAccount" becomes "getAccountInput". A first field without the suffix is left alone.
	 */
	private void updateSignature() {
		String nodeName = getNSName().getNodeName().toString();
		NSSignature sig = getSignature();
		if (sig != null) {
			NSRecord input = sig.getInput();

			// Rename the first signature field to match the current node name.
			if(input!=null && input.getFieldCount() > 0){
				NSField field = input.getField(0);
				if(field!=null && field.getName()!=null && field.getName().endsWith(INPUT_SIG)&&!field.getName().equals(nodeName+INPUT_SIG)) {
					field.setName(nodeName+INPUT_SIG);
				}
			}
			
			// Same rule for the output record, with the "Output" suffix.
			NSRecord output = sig.getOutput();
			if(output!=null && output.getFieldCount() > 0){
				NSField field = output.getField(0);
				if(field!=null && field.getName()!=null && field.getName().endsWith(OUTPUT_SIG) && !field.getName().equals(nodeName+OUTPUT_SIG)) {
					field.setName(nodeName+OUTPUT_SIG);
				}
			}
		}
	}
	
	
	/**
	 * Used by the IS stack for various operations
	 * @return the node properties of CloudstreamServiceNode
	 */
	@Override
	public Values getValues() {
		Values v = super.getValues();
		populateCloudStreamNodeValues(v);	
		return v;
	}

	/**
	 * Used by the IS stack for various operations
	 * @return the node properties of CloudstreamServiceNode
	 */
	@Override
	public Values getNodeValues() {
		Values v = super.getNodeValues();
		populateCloudStreamNodeValues(v);
		return v;
	}

	/**
	 * Populates the node properties in CloudstreamServiceNode
	 * @param properties the node property Values
	 */
	private void populateCloudStreamNodeValues(Values properties) {
		IDataCursor cursor = properties.getCursor();

		IDataUtil.put(cursor, "node_type", getNodeTypeObj().getType());
		// The version is written as a string, e.g. "1".
		IDataUtil.put(cursor, "cloudNodeVersion", new String(String.valueOf(CURRENT_VERSION)));
		IData cloudStreamsProperties = serviceNodeModel.getModelIData();
		// cloudNodeProperties is omitted when the model holds no data.
		if (cloudStreamsProperties != null) {
			IDataUtil.put(cursor, "cloudNodeProperties", CloudstreamNodeUtils.iDataToValues(cloudStreamsProperties));
		}
		cursor.destroy();
	}
	
	protected void registerConnectorService() {		
		// Skipped when no virtual service name is set or the configuration context is not loaded
		// yet.
		if(StringUtil.isEmpty(serviceNodeModel.getVirtualServiceName()) || !ConfigUtil.getInstance().isContextLoaded()) {
			return;
		}

		IDataMap valuesMap = new IDataMap();
		IDataMap registerConnectorServiceInputMap = new IDataMap();
		registerConnectorServiceInputMap.put(VIRTUAL_SERVICE_NAME, serviceNodeModel.getVirtualServiceName());
		registerConnectorServiceInputMap.put(CONNECTOR_SERVICE_NAME, getNSName().getFullName());
		// The collection key is the node's full name, the same value as the connector service
		// name.
		registerConnectorServiceInputMap.put(COLLECTION_KEY, getNSName().getFullName());
		registerConnectorServiceInputMap.put(CONNECTOR_SERVICE_PACKAGE, getPackageName());
		valuesMap.put(REGISTER_CONNECTOR_SERVICE_INPUT, registerConnectorServiceInputMap.getIData());

		// The registry call runs with this class's loader as the thread context loader. The
		// finally block always restores the caller's loader, even on failure.
		ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
		try {
			ClassLoader myLoader = getClass().getClassLoader();
			Thread.currentThread().setContextClassLoader(myLoader);
			RegistryFacade.registerConnectorService(valuesMap.getIData());
			isConnectorServiceRegistered = true;
		} catch (Exception e) {
			ServerAPI.logError(e);
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0121", new String[] { getNSName().getFullName(), serviceNodeModel.getVirtualServiceName() }, e);
		} finally {
			Thread.currentThread().setContextClassLoader(oldTccl);
		}
	}

	/**
	 * 
	 * Notifies of the new node being registered. Used by IS stack for registering the nodes.
	 */
	@Override
	public synchronized boolean register() {
		try {
			super.register();
			registerConnectorService();
			initAcl();
			return registerCloudstreamService();

		} catch (Throwable th) {
			ServerAPI.logError(th);
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0108", getNSName().getFullName(), th);
		}
		return false;
	}

	/**
	 * The name is a parameter, not read from the model, because setValues and setNodeValues call
	 * this after the model already carries the new name. A null or empty name, or a configuration
	 * context that is not loaded, makes this a no-op.
	 */
	private void unregisterConnectorService(String vsName) {
		
		if(vsName==null || vsName.isEmpty() || !ConfigUtil.getInstance().isContextLoaded()) {
			return;
		}

		IDataMap valuesMap = new IDataMap();
		IDataMap unregisterConnectorServiceInputMap = new IDataMap();
		unregisterConnectorServiceInputMap.put(VIRTUAL_SERVICE_NAME, vsName);
		unregisterConnectorServiceInputMap.put(CONNECTOR_SERVICE_NAME, getNSName().getFullName());
		unregisterConnectorServiceInputMap.put(CONNECTOR_SERVICE_PACKAGE, getPackageName());
		valuesMap.put(UNREGISTER_CONNECTOR_SERVICE_INPUT, unregisterConnectorServiceInputMap.getIData());

		ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
		try {
			ClassLoader myLoader = getClass().getClassLoader();
			Thread.currentThread().setContextClassLoader(myLoader);
			RegistryFacade.unregisterConnectorService(valuesMap.getIData());
			isConnectorServiceRegistered = false;
		} catch (Exception e) {
			ServerAPI.logError(e);
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0122", new String[] { getNSName().getFullName(), serviceNodeModel.getVirtualServiceName() }, e);
		} finally {
			Thread.currentThread().setContextClassLoader(oldTccl);
		}
	}

	/**
	 * 
	 * Notifies of the new node being unregistered. Used by IS stack for de-registering the nodes.
	 */
	@Override
	public synchronized boolean unregister() {
		// Base unregistration runs first, then the registry entry for the current name is removed,
		// then the node is uncached. Registry failures are logged inside
		// unregisterConnectorService.
		super.unregister();
		unregisterConnectorService(serviceNodeModel.getVirtualServiceName());
		return unregisterCloudstreamService();
	}

	/**
	 * Registers the service.
	 * @return true/false
	 */
	private boolean registerCloudstreamService() {
		CloudstreamServiceManager mgr = CloudstreamServiceManager.getInstance();
		mgr.cacheNode(this);
		return true;
	}
	
	/**
	 * Unregisters the service.
	 * @return true/false
	 */
	private boolean unregisterCloudstreamService() {
		CloudstreamServiceManager mgr = CloudstreamServiceManager.getInstance();
		mgr.uncacheNode(this);
		return true;
	}

	/**
	 * Used to modify the signature at runtime. The signature can be modified based on the model.
	 * @param inputRecord input NSRecord
	 * @param outputRecord output NSRecord
	 * @param isDesigner boolean
	 */
	public abstract void adjustServiceSignature(NSRecord inputRecord, NSRecord outputRecord, boolean isDesigner) throws DetailedException ;

	/**
	 * Gets the service dispatcher for the particular node.
	 * @param vsRuntime IVirtualService
	 * @param connectionDataNode CloudstreamConnectionDataNode
	 * @param connection CloudstreamManagedConnection
	 * @param pipeline IData
	 * @return ICloudStreamsServiceDispatcher
	 */
	public abstract ICloudStreamsServiceDispatcher getServiceDispatcher(IVirtualServiceRuntime vsRuntime, CloudstreamConnectionDataNode connectionDataNode, CloudstreamManagedConnection connection, IData pipeline) throws CloudStreamsConnectorException, ServiceException;

	/**
	 * Gets the service node model.
	 * @return ServiceNodeModel
	 */
	public ServiceNodeModel getServiceNodeModel() {
		return serviceNodeModel;
	}

	/**
	 * Gets the service runtime information
	 * @return ServiceRuntimeInfo
	 */
	public ServiceRuntimeInfo getServiceRuntimeInfo() {
		return serviceRuntimeInfo;
	}

	/**
	 * Gets all the service parameter names from both model and the runtime.
	 * @return Collection of ParameterName
	 */
	public Collection<ParameterName> getParameterNames() {
		// A set, so a name present in both model and runtime appears once; order is not kept.
		Collection<ParameterName> pNames = new HashSet<ParameterName>();
		pNames.addAll(getServiceNodeModel().getParameterNames());
		pNames.addAll(getServiceRuntimeInfo().getParameterNames());
		return pNames;
	}

	/**
	 * Gets all the service parameter values from both model and runtime.
	 * @return Collection of ParameterValue 
	 */
	public Collection<ParameterValue> getParameterValues() {
		// Model values come first, then runtime values; duplicates are kept.
		Collection<ParameterValue> pV = new LinkedList<ParameterValue>();
		pV.addAll(getServiceNodeModel().getParameterValues());
		pV.addAll(getServiceRuntimeInfo().getParameterValues());
		return pV;
	}
	
	//=========================================================================
    // Helper Methods
    //=========================================================================
 
    /**
     * Gets the name of the Service Input Signature
     * @return the input signature name
     */
    public String getInputSignatureName() {
    	// E.g. node "getAccount" gives "getAccountInput".
    	return getNSName().getNodeName() + INPUT_SIG;
    }
    
    /**
     * Gets the name of the Service Output Signature
     * @return the output signature name
     */
    public String getOutputSignatureName() {
    	return getNSName().getNodeName() + OUTPUT_SIG;
    }
    
    /**
     * Traces the pipeline, then logs it as XML at error level. Failures are logged, not thrown.
     */
    protected void printPipeline(IData pipeline){    
	   	//TRACE
		IData output = IDataFactory.create();
		try {
			//Trace Pipeline
			output = com.wm.app.b2b.server.Service.doInvoke("pub.flow", "tracePipeline", pipeline);
			//Print
			IData inputRequestXML = IDataFactory.create();
			ValuesEmulator.put(inputRequestXML, "document", pipeline);
			output = com.wm.app.b2b.server.Service.doInvoke("pub.xml", "documentToXMLString", inputRequestXML);
			String xmlData = ValuesEmulator.getString(output, "xmldata");
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0219", xmlData);
		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0220", e.getLocalizedMessage(), e);
		}

    }
	
	/**
	 * This method wraps the service invocation. The
	 * application exception, if any, is treated as SOAP Fault.
	 * 
	 * @param pipeline IData
	 * @throws DetailedServiceException
	 */
	public void invokeService(IData pipeline) throws DetailedServiceException {
		// Connection choice: a "$connection" document builds a dynamic node, optionally based on
		// "$connectionAlias". Otherwise "$connectionAlias" is used, or the model's default
		// connection when the alias is null. Lookup and invocation errors are written into the
		// pipeline as a fault and the method returns normally. Only failures building the dynamic
		// node are thrown.
		String serviceContextProperty = null;
		CloudstreamManagedConnection connection = null;
		IDataCursor pipelineCursor = pipeline.getCursor();
		String fullName = getNSName().getFullName();

		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0110", fullName);

		// Both inputs are read here because the cursor is destroyed before the dispatch.
		String connectionAlias = IDataUtil.getString(pipelineCursor, "$connectionAlias");
		IData connection$ = IDataUtil.getIData(pipelineCursor, "$connection");

		CloudstreamConnectionDataNode connectionDataNode = null;
		
		if (connection$ != null) {
			try {
				// A DetailedServiceException passes through unchanged, so baseInvoke rethrows it
				// without wrapping.
				connectionDataNode = createDynamicConnectionNode(connection$,connectionAlias);
				serviceRuntimeInfo.setRuntimeConnectionAlias(connectionDataNode.getNSName().getValue());
			} catch (DetailedServiceException e) {
				throw e;
			}
		}
		
		// Stays null on the dynamic-connection path. It is used only in user-facing fault
		// messages; logs use the full alias.
		String contextAwareConnectionAlias = null;
		if (connectionDataNode == null) {
			//use alias input, fall back on default connection
			if (connectionAlias == null)
				connectionAlias = serviceNodeModel.getDefaultConnectionName();
			serviceRuntimeInfo.setRuntimeConnectionAlias(connectionAlias);
			contextAwareConnectionAlias = getContextAwareNodeName(connectionAlias);
			//finally look up the cloudstreams alias 
			try{
				NSName nsNodeName = NSName.create(connectionAlias);
				NSNode alias = Namespace.current().getNode(nsNodeName);
	
				// A missing node or a node of another type becomes an INVALID_CLOUD_CONNECTION
				// fault, not an exception.
				if (alias == null || ! (alias instanceof CloudstreamConnectionDataNode) ) {
					ICloudStreamsLogger.cloudServiceLogger.error("0503.0112", new String[] {fullName, connectionAlias});
					
					final String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0141", new String[]{contextAwareConnectionAlias}).getMessage();
					
					generateSOAPFault(pipeline,"INVALID_CLOUD_CONNECTION",errMsg);
					return;
				}
				// Connection disabled check
				connectionDataNode = (CloudstreamConnectionDataNode) alias;
				if(!connectionDataNode.isConnectionEnabled()){
					ICloudStreamsLogger.cloudServiceLogger.error("0503.0113", new String[] {fullName, connectionAlias});
					final String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0142", new String[]{contextAwareConnectionAlias}).getMessage();
					generateSOAPFault(pipeline,"DISABLED_CLOUD_CONNECTION",errMsg);
					return;					
				}
				ICloudStreamsLogger.cloudServiceLogger.trace("0503.0117", new String[] {connectionAlias, fullName});
			} finally{
				pipelineCursor.destroy();
			}
		}
		try {
			connection = getConnection(connectionDataNode);

			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0114", fullName);

			
			IVirtualServiceRuntime vsRun = (IVirtualServiceRuntime) ConfigUtil.getInstance().getBean("cloudstreamsVSRuntime");

			if (vsRun == null) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0116", new String[] { fullName });
				
				final String vsFaultStr = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0143").getMessage();
				generateSOAPFault(pipeline,"VIRTUAL_SERVICE_INIT_ERROR",vsFaultStr);
				return;
			}

			// Save the backend connection's "cn.serviceContext" before dispatching. The finally
			// block writes it back, so a value the dispatcher sets during this call does not carry
			// over to the next use of the same connection.
			if (connection != null && connection.getBackendConnection() != null) {
				serviceContextProperty = (String) connection.getBackendConnection().getProperty("cn.serviceContext");
			}

			ICloudStreamsServiceDispatcher serviceDispatcher = ServiceDispatcherFactory.getInstance().getServiceDispatcher(vsRun, this, connectionDataNode, connection, pipeline);
			
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", "Started preparing the metadata for the service "+fullName+".");
			// prepare builds the metadata that invoke uses, so it must run first.
			serviceDispatcher.prepare();
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", "Completed preparing the metadata for the service "+fullName+".");
			
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", "Invocation started  for the service "+fullName+".");
			serviceDispatcher.invoke();
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", "Invocation completed for the service "+fullName+".");

			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0111", fullName);
		}catch(javax.resource.ResourceException re) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0128", new String[] { fullName }, re);
			String cause;
			if (re.getCause() != null) {
				cause = re.getCause().getLocalizedMessage();
			} else {
				cause = re.getLocalizedMessage();
			}
			final String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0144", new String[]{contextAwareConnectionAlias, cause}).getMessage();
			generateSOAPFault(pipeline,"UNABLE_TO_RETRIEVE_CONNECTION_FROM_POOL",errMsg);
			return;
		} catch (Exception e) {
			// The fault reason is the exception message, or the cause's message when that is
			// blank. When both exist they are joined in one formatted message.
			String faultReason = e.getLocalizedMessage();
			if (e.getCause() != null){
				if(StringUtil.isNullEmptyOrBlankString(faultReason)){
					faultReason = e.getCause().getLocalizedMessage();
				}else{
					if(e.getCause().getLocalizedMessage()!=null){
						faultReason = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0524", new String[] {faultReason,e.getCause().getLocalizedMessage()}).getMessage();
					}
				}
			}
				
			String[] parameters = new String[]{fullName, serviceNodeModel.getVirtualServiceName(), faultReason};
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0120", parameters, e);
			generateSOAPFault(pipeline,"ERROR_INVOKING_CLOUD_SERVICE",faultReason);	
			return;
		} finally {
			pipelineCursor.destroy();
			if (connection != null && connection.getBackendConnection() != null) {
				connection.getBackendConnection().setProperty("cn.serviceContext", serviceContextProperty);
			}
			// A dynamic node exists only for this call. Its password handles are removed and it is
			// disabled here, so the stored secrets and the node do not outlive the invocation.
			// Cleanup failures are logged, not thrown.
			if (ConnectionNodeType.dynamic.equals(connectionDataNode.getConnectionNodeType())) {
				if (connectionDataNode.isEnabled()) {
					ICloudStreamsLogger.cloudServiceLogger.trace("0504.0018", new Object[] { fullName, Thread.currentThread().getId(), Thread.currentThread().hashCode() });
					try {
						connectionDataNode.cleanPassmanHandles();
						connectionDataNode.disable(false);
					} catch (DetailedException | PasswordManagerException e) {
						ICloudStreamsLogger.cloudServiceLogger.error("0504.0021", new Object[] { fullName, Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e);
					}
				}
			}
		}

	}

	/**
	 * Builds a temporary connection node from the "$connection" input. When an alias is also
	 * given, it must exist, be a connection node and be enabled, otherwise this throws. Its stored
	 * properties are the base, and the input values overwrite them key by key.
	 */
	private CloudstreamConnectionDataNode createDynamicConnectionNode(IData connectionData,String providedAliasName) throws DetailedServiceException {
		String fullName = getNSName().getFullName();
		ICloudStreamsLogger.cloudServiceLogger.trace("0504.0017", new Object[] { fullName, Thread.currentThread().getId(), Thread.currentThread().hashCode() });
		
		CloudstreamConnectionDataNode aliasNode = null;
		
		if(null != providedAliasName) {
			
			NSName aliasNsNodeName = NSName.create(providedAliasName);
			NSNode connectionDataAliasNode = Namespace.current().getNode(aliasNsNodeName);
			String contextAwareConnectionAlias = getContextAwareNodeName(providedAliasName);
			
			if (connectionDataAliasNode == null || !(connectionDataAliasNode  instanceof CloudstreamConnectionDataNode) ) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0112", new String[] {fullName, providedAliasName});
				final String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0141", new String[]{contextAwareConnectionAlias}).getMessage();
				throw new DetailedServiceException(errMsg);
			}
			aliasNode = (CloudstreamConnectionDataNode) connectionDataAliasNode;
			if (!aliasNode.isEnabled()) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0113", new String[] {fullName, providedAliasName});
				final String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0142", new String[]{contextAwareConnectionAlias}).getMessage();
				throw new DetailedServiceException(errMsg);
			}
		}
		
		List<String> passmanHndls = new ArrayList<>();
		IDataMap propertyMap = new IDataMap();
		CustomConnectionGroup[] connGrps = serviceNodeModel.getConnectionGroups();
		List<String> missingInputString = new ArrayList<>();
		// The password handles below embed this node name, so concurrent calls keep their own.
		NSName name = CloudstreamNodeUtil.createConnectionNSName();
		for (CustomConnectionGroup grp : connGrps) {
			IData groupData = IDataUtil.getIData(connectionData.getCursor(), grp.getGroupDisplayName());
			
			String grpType = null;
			CustomField[] fields = grp.getFields();
			for (CustomField field : fields) {
				String val = null;
				if (groupData != null) {
					val = IDataUtil.getString(groupData.getCursor(), field.getDisplayName());
					grpType = grp.getGroupType();
				}

				if (field.isEncrypted()) {
					// authType takes the group type of the last encrypted field whose group is
					// present in the input.
					if (grpType != null)
						propertyMap.put("authType", grpType);
					// A blank encrypted field is skipped. If it is required, its display name is
					// collected so that all missing fields are reported together in one exception.
					if(val ==null || val.trim().isEmpty()){
						if (field.isRequired()) {						
							missingInputString.add(field.getDisplayName());
						}
						continue;
					}
					
					// Mask the secret in the input and keep it in the password manager instead.
					IDataUtil.put(groupData.getCursor(), field.getDisplayName(), "*********");
					
					String passmanHndle = null;
					String handle = name.getFullName() + "." + field.getName();
					try {
						passmanHndle = "com.zallador.cloudstream." + handle;
						OutboundPasswordManager.storePassword(this.getPackageName(), passmanHndle, new WmSecureString(val));
					} catch (PasswordManagerException e) {
						e.printStackTrace();
					}
					// The connection property holds the handle (the node name plus "." plus the
					// field name), not the secret. The secret sits in the password manager under
					// "com.zallador.cloudstream." plus that handle, scoped to this package.
					val = handle;
					passmanHndls.add(val);
				} else {
					// Model defaults fill blank plain fields only when there is no alias node.
					// With an alias, the alias's own values are kept instead.
					if (((val == null) || val.isEmpty()) && aliasNode == null) {
						val = field.getValue();
					}
				}
				// Empty values are never added, so they cannot overwrite alias values in the merge
				// below.
				if (val != null && !val.isEmpty()) {
					propertyMap.put(field.getName(), val);
				}
			}
		}

		if(!missingInputString.isEmpty()){
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0532", missingInputString.toArray(new String[missingInputString.size()]));
			DetailedServiceException de = new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0532", missingInputString.toArray(new String[missingInputString.size()])).getMessage(InvokeState.getCurrentLocale()));
			// The passwords stored above are removed; a removal error is only logged.
			try {
				for (String handle : passmanHndls)
					OutboundPasswordManager.removePassword(this.getPackageName(), "com.zallador.cloudstream." + handle);
			} catch (PasswordManagerException e1) {
				ICloudStreamsLogger.cloudServiceLogger.error("0504.0020", new Object[] { fullName, Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e1);
			}
			throw de;
		}

		CloudstreamsDynamicConnectionDataNode connectionNode;
			if (aliasNode != null) {
				// Deep-clone the alias properties so the merge does not change the shared alias
				// node.
				connectionNode = new CloudstreamsDynamicConnectionDataNode(aliasNode);
				IData originalData = aliasNode.getConnectionGroupProperties();
				
				IData connDataClone = null;
				try {
					connDataClone = IDataUtil.deepClone(originalData);
				} catch (IOException e) {
					e.printStackTrace();
				}
				IDataMap map = new IDataMap(connDataClone);
				map.putAll(propertyMap);				
				connectionNode.setConnectionGroupProperties(map.getIData());
			} else {
				// Without an alias, a new node under the name generated above is initialized from
				// this service's model.
				connectionNode = new CloudstreamsDynamicConnectionDataNode(getNamespace(), getPackage(), name);
				connectionNode.setConnectionGroupProperties(propertyMap.getIData());
				connectionNode.initialize(serviceNodeModel);
			}
			
			connectionNode.setPassmanHandles(passmanHndls.toArray(new String[passmanHndls.size()]));
			
			try {
				connectionNode.enable();
				return connectionNode;
			} catch (DetailedException e) {
				// If enable fails, password handles are cleaned and a partly enabled node is
				// disabled before the failure is rethrown with the node name. On success, the
				// enabled node is returned and invokeService disables it after the call.
				try {
					connectionNode.cleanPassmanHandles();

					if (connectionNode.isEnabled()) {
						connectionNode.disable(false);
					}
				} catch (DetailedException | PasswordManagerException e1) {
					ICloudStreamsLogger.cloudServiceLogger.error("0504.0020", new Object[] { fullName, Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e1);
				}
				ICloudStreamsLogger.cloudServiceLogger.error("0504.0020", new Object[] { fullName, Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e);
				DetailedServiceException de = new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0504.0019", new String[] { fullName }).getMessage(InvokeState.getCurrentLocale()) + e.getLocalizedMessage());
				throw de;
			}
	}

	/**
	 * In ILive mode, everything up to and including the first ':' is dropped, e.g. "ns:conn"
	 * becomes "conn". With no ':' indexOf gives -1, so substring(0) keeps the whole name.
	 */
	private String getContextAwareNodeName(String providedAliasName) {
		if(null == providedAliasName)
			return null;
		boolean isILive = Server.inILive();
		return isILive ? providedAliasName.substring(providedAliasName.indexOf(":") + 1) : providedAliasName;		
	}

	 private void generateSOAPFault(IData pipeline, String faultId, String faultReason) {
			IData serviceOutput = IDataFactory.create();
			IDataCursor serviceOutputCurosr = serviceOutput.getCursor();
			
			IData soapFault = IDataFactory.create();
			IDataCursor faultCursor = soapFault.getCursor();

			IData faultCodeData = IDataFactory.create();
			IDataCursor faultCodeCursor = faultCodeData.getCursor();
			IDataUtil.put(faultCodeCursor, "namespaceName", "");	//using blank values
			IDataUtil.put(faultCodeCursor, "localName", faultId);
			faultCodeCursor.destroy();
			IDataUtil.put(faultCursor,"code",faultCodeData);
			
			IData[] reasons = new IData[1];
			reasons[0] = IDataFactory.create();
			IDataCursor reasonsCusor = reasons[0].getCursor();
			IDataUtil.put(reasonsCusor, "*body", faultId+": "+faultReason);
			reasonsCusor.destroy();
			IDataUtil.put(faultCursor,"reasons",reasons);
			
			faultCursor.destroy();
			
			IDataUtil.put(serviceOutputCurosr,"fault",soapFault);
			serviceOutputCurosr.destroy();
			
			// This name must match the first output field that updateSignature keeps in step with
			// the node name.
			String serviceOutputName =  getNSName().getNodeName()+OUTPUT_SIG;
			ValuesEmulator.put(pipeline, serviceOutputName, serviceOutput);
		}

	 	@Override
	    public List getPersistedFiles() {
			List<File> files = new ArrayList<File>();
			
			File file = getFile();
			// The list is empty when the collection key file does not exist.
			if (file != null && file.exists()) {
				files.add(file);
			}
	        return files;
	    }

		private File getFile() {
			String pkgName = getPackage().getName();
			// Resolves to <packages dir>/<package>/config/connectors/cls-collectionKeys.xml.
			File dir = new File(PackageManager.getPackageDir(), pkgName + File.separator + "config" + File.separator + "connectors");
			return new File(dir, "cls-collectionKeys.xml");
		}
		
		private CloudstreamManagedConnection getConnection(CloudstreamConnectionDataNode connectionDataNode) throws ResourceException, ServerException {
			return CloudStreamsConnectionHelper.getConnection(connectionDataNode);
		}
		

		public NSReference[] getDependencies() {
			
	// Only the default connection is reported as a dependency; aliases passed at runtime are not.
	String defaultConnectionName = serviceNodeModel.getDefaultConnectionName();
	final NSReference nsReference = new NSReference(NSName.create(defaultConnectionName), "");
	return new NSReference[] { nsReference};
		}

	
	
}
