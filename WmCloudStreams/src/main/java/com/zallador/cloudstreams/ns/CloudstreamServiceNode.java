/*
 * Implements a namespace service node that runs one cloud connector operation by resolving a
 * connection, obtaining a managed connection and handing the pipeline to a dispatcher. Node
 * properties travel as a "cloudNodeProperties" document: setValues and setNodeValues load them
 * into the ServiceNodeModel, and getValues and getNodeValues write them back. A change of virtual
 * service name re-registers the node with RegistryFacade, and register and unregister also add the
 * node to, or drop it from, the CloudstreamServiceManager cache. At invocation, most failures
 * become a fault document in the pipeline rather than an exception, and a finally block restores
 * connection state and tears down per-call dynamic connection nodes.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.ParameterName;
import com.zallador.cloudstreams.client.common.ParameterValue;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.zallador.cloudstreams.connection.CloudStreamsConnectionHelper;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnectionFactory;
import com.zallador.cloudstreams.deployment.collectionkeys.RegistryFacade;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsConnection;
import com.zallador.cloudstreams.ns.dispatcher.ICloudStreamsServiceDispatcher;
import com.zallador.cloudstreams.ns.dispatcher.ServiceDispatcherFactory;
import com.zallador.cloudstreams.ns.dynamic.DynamicConnectionNodeFactory;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.utils.Util;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.zallador.pg.config.ProductType;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.ProductUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import javax.resource.ResourceException;

public abstract class CloudstreamServiceNode extends BaseService implements HasPersistedFiles {


    static {
        // Runs once when the class is initialized, so the product type is set before any node of
        // this type is built or any ConfigUtil lookup is made by it.
        ProductUtils.setProduct(ProductType.CLS);
    }

    /**
     * Keys of the nested input documents that registerConnectorService and
     * unregisterConnectorService build for RegistryFacade.
     */
    static final String UNREGISTER_CONNECTOR_SERVICE = "unregisterConnectorService";
    static final String UNREGISTER_CONNECTOR_SERVICE_INPUT = "unregisterConnectorServiceInput";
    static final String REGISTER_CONNECTOR_SERVICE = "registerConnectorService";
    static final String CLOUDSTREAMS_INTEGRATION_COLLECTIONKEY = "cloudstreams.integration.collectionkey";
    static final String REGISTER_CONNECTOR_SERVICE_INPUT = "registerConnectorServiceInput";
    static final String CONNECTOR_SERVICE_PACKAGE = "connectorServicePackage";
    static final String COLLECTION_KEY = "collectionKey";
    static final String CONNECTOR_SERVICE_NAME = "connectorServiceName";
    static final String VIRTUAL_SERVICE_NAME ="virtualServiceName";

    /**
     * Type name under which these nodes are identified in the namespace.
     */
    public static final String NSTYPENAME = "CloudService";
    /**
     * Node version.
     */
    public static final int CURRENT_VERSION = 1;

    /**
     * Suffixes appended to the node name to form the top-level signature field names. For a node
     * named "getAccount" these give "getAccountInput" and "getAccountOutput". updateSignature,
     * getInputSignatureName, getOutputSignatureName and generateSOAPFault all use the same rule,
     * so a fault lands in the field the output signature declares.
     */
    private static final String INPUT_SIG = "Input";
    private static final String OUTPUT_SIG = "Output";

    /**
     * Holds the persisted connector properties. The constructors create it, and setValues or
     * setNodeValues replace its content.
     */
    protected ServiceNodeModel serviceNodeModel;
    /**
     * Per-node runtime details. invokeService writes the alias used by the current call here, so
     * concurrent calls on the same node overwrite one another's value.
     */
    protected ServiceRuntimeInfo serviceRuntimeInfo;

	/**
	 * Becomes true after a successful RegistryFacade registration and false after a successful
	 * unregistration. A failed call leaves it unchanged.
	 */
	protected boolean isConnectorServiceRegistered = false;

    /**
     * Creates an empty model for the service type. The connector identifiers arrive later through
     * setValues or setNodeValues.
     */
    public CloudstreamServiceNode(com.wm.app.b2b.server.Package pkg, NSName name, NSServiceType type) {
	super(pkg, name, type);
	this.serviceNodeModel = ServiceNodeModel.create(type);
	this.serviceRuntimeInfo = new ServiceRuntimeInfo(this);
    }

    /**
     * ServiceNodeModel.create takes interactionName before connAlias, which is a different order
     * from this constructor's parameters, so keep the mapping in step when editing either
     * signature.
     */
    public CloudstreamServiceNode(com.wm.app.b2b.server.Package pkg, NSName name, NSServiceType type, String providerName,
	    String connectorID, String connAlias, String serviceName, String virtualSvcName, String interactionName) {
	super(pkg, name, type);
	this.serviceNodeModel = ServiceNodeModel.create(type, providerName, connectorID, interactionName, connAlias,
		serviceName, virtualSvcName);
	this.serviceRuntimeInfo = new ServiceRuntimeInfo(this);
    }

    public String getVirtualServiceName() {
	return serviceNodeModel.getVirtualServiceName();
    }

    public String getInteractionName() {
	return serviceNodeModel.getInteractionName();
    }

    public String getServiceName() {
	return this.serviceNodeModel.getServiceName();
    }

    public String getConnectorID() {
	return serviceNodeModel.getConnectorID();
    }

    public String getProviderName() {
	return serviceNodeModel.getProviderName();
    }

    /**
     * invokeService changes the pipeline in place, so the same object is returned. A
     * DetailedServiceException passes through unchanged. Any other Throwable, including Errors, is
     * wrapped with message 0503.0109, which carries the node's full name and the original message.
     * Most runtime failures never reach here, because invokeService turns them into fault
     * documents.
     */
    public IData baseInvoke(IData pipeline) throws Exception {
	try {
	    invokeService(pipeline);
        return pipeline;
	}catch(Throwable t) {
	    if(t instanceof DetailedServiceException)
	        throw (DetailedServiceException)t;
	    throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0109", new String[] { getNSName().getFullName(), t.getLocalizedMessage() }).getMessage(), t);
	}
    }

    /**
     * Values is itself an IData, so the cast delegates to the IData overload. Because that
     * overload returns its argument, the result is normally the same Values instance, and
     * Values.use only wraps a non-Values result.
     */
    public Values baseInvoke(Values pipe) throws Exception {
	IData result = baseInvoke((IData) pipe);
	if (result != null && result instanceof Values) {
	    return (Values) result;
	}

	return Values.use(result);
    }

    /**
     * Returns the same document as getValues, so the IData form also carries the cloud properties.
     */
    public IData getAsData() {
	return getValues();
    }

    /**
     * Converted to Values first because setValues only accepts Values.
     */
    public void setFromData(IData values) {
	setValues(CloudstreamNodeUtils.iDataToValues(values));
    }

    public void setValues(Values v) {
	super.setValues(v);
	IDataCursor cursor = v.getCursor();
	IData properties = IDataUtil.getIData(cursor, "cloudNodeProperties");
	IDataMap map = new IDataMap(properties);
	String newVSName = map.getAsString(VIRTUAL_SERVICE_NAME);

	// The old name must be read before setModelIData replaces the model content, or the comparison
	// below would always see the new name.
	String oldVSName = this.serviceNodeModel.getVirtualServiceName();
	this.serviceNodeModel.setModelIData(map.getIData());
	cursor.destroy();

	// A null-aware inequality that re-registers only when the name really changed. Old "A" and new
	// "B" unregisters A, then registers B. Old and new both null does nothing. Old "A" and new
	// null unregisters A, and registration is then skipped because the name is empty.
	if(newVSName != null ? !newVSName.equals(oldVSName) : oldVSName != null){
		this.unregisterConnectorService(oldVSName);
		this.registerConnectorService();
	}

	// Runs after the new properties are applied, so the signature follows the node's current name.
	this.updateSignature();
    }

    /**
     * Same flow as setValues, but it goes through the base setNodeValues and hands the raw
     * properties document to the model.
     */
    public void setNodeValues(Values v) {
	super.setNodeValues(v);
	IDataCursor cursor = v.getCursor();
	IData properties = IDataUtil.getIData(cursor, "cloudNodeProperties");
	IDataMap map = new IDataMap(properties);
	String newVSName = map.getAsString(VIRTUAL_SERVICE_NAME);
	String oldVSName = this.serviceNodeModel.getVirtualServiceName();

		this.serviceNodeModel.setModelIData(properties);
		cursor.destroy();

		if(newVSName != null ? !newVSName.equals(oldVSName) : oldVSName != null){
			this.unregisterConnectorService(oldVSName);
			this.registerConnectorService();
		}

		this.updateSignature();
    }

    /**
     * Keeps the first input and output field names in line with the node name after a rename. With
     * the node now "createLead", a first input field "oldNameInput" becomes "createLeadInput".
     * Only field 0 is checked, and only when its name already ends in the suffix. Other fields,
     * and a field without the suffix, are left alone.
     */
    private void updateSignature() {
	String name = getNSName().getNodeName().toString();
	NSSignature signature = getSignature();
	if (signature != null) {
	    NSRecord input = signature.getInput();
	    if (input != null && input.getFieldCount() > 0) {
		NSField field = input.getField(0);
		// Skips the rename when the field already has the expected name.
		if (field != null && field.getName() != null && field.getName().endsWith(INPUT_SIG)
			&& !field.getName().equals(name + INPUT_SIG)) {
		    field.setName(name + INPUT_SIG);
		}
	    }

	    NSRecord output = signature.getOutput();
	    if (output != null && output.getFieldCount() > 0) {
		NSField field = output.getField(0);
		if (field != null && field.getName() != null && field.getName().endsWith(OUTPUT_SIG)
			&& !field.getName().equals(name + OUTPUT_SIG)) {
		    field.setName(name + OUTPUT_SIG);
		}

	    }
	}
    }

    /**
     * Base values plus the cloud-specific entries added by populateCloudStreamNodeValues.
     */
    public Values getValues() {
	Values v = super.getValues();
	populateCloudStreamNodeValues(v);
	return v;
    }

    public Values getNodeValues() {
	Values v = super.getNodeValues();
	populateCloudStreamNodeValues(v);
	return v;
    }

    /**
     * Adds node_type, the version as the string "1", and the model properties converted to Values
     * under "cloudNodeProperties". setValues reads them back from that same key. When the model
     * has no properties document, that key is not written.
     */
    private void populateCloudStreamNodeValues(Values v) {
	IDataCursor c = v.getCursor();
	IDataUtil.put(c, "node_type", this.getNodeTypeObj().getType());
	IDataUtil.put(c, "cloudNodeVersion", String.valueOf(CURRENT_VERSION));
	IData cloudStreamsProperties = serviceNodeModel.getModelIData();
	if (cloudStreamsProperties != null) {
	    IDataUtil.put(c, "cloudNodeProperties",
		    CloudstreamNodeUtils.iDataToValues(cloudStreamsProperties));
	}

	c.destroy();
    }

	/**
	 * Does nothing when no virtual service name is set or the configuration context is not loaded
	 * yet. In the second case, registration is not retried later by this class.
	 */
	protected void registerConnectorService() {
		if(!StringUtil.isEmpty(this.serviceNodeModel.getVirtualServiceName()) && ConfigUtil.getInstance().isContextLoaded()){
			IDataMap input = new IDataMap();

			IDataMap registerConnectorServiceInput = new IDataMap();
			registerConnectorServiceInput.put(VIRTUAL_SERVICE_NAME,this.serviceNodeModel.getVirtualServiceName());
			registerConnectorServiceInput.put(CONNECTOR_SERVICE_NAME,this.getNSName().getFullName());
			// The collection key is the node's full namespace name, the same value as the
			// connector service name.
			registerConnectorServiceInput.put(COLLECTION_KEY,this.getNSName().getFullName());
			registerConnectorServiceInput.put(CONNECTOR_SERVICE_PACKAGE,this.getPackageName());

			input.put(REGISTER_CONNECTOR_SERVICE_INPUT,registerConnectorServiceInput.getIData());

			// Swaps the thread context class loader to this class's loader for the registry call,
			// and restores it in finally so the caller's loader is back even when registration
			// fails.
			ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
			try{
				ClassLoader myLoader = this.getClass().getClassLoader();
				Thread.currentThread().setContextClassLoader(myLoader);
				RegistryFacade.registerConnectorService(input.getIData());
				isConnectorServiceRegistered = true;
			}catch(Exception e){
				ServerAPI.logError(e);
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0121",new String[]{this.getNSName().getFullName(), this.serviceNodeModel.getVirtualServiceName()}, e);
			}finally{
				Thread.currentThread().setContextClassLoader(oldTccl);
			}
		}
	}

    /**
     * Order matters: base registration, then RegistryFacade registration, ACL setup, and finally
     * caching in CloudstreamServiceManager. Any Throwable is logged and false is returned. Steps
     * that already completed are not undone.
     */
    public synchronized boolean register() {
	try {
	    super.register();
	    registerConnectorService();
	    initAcl();
	    return registerCloudstreamService();
	} catch (Throwable e) {
	    ServerAPI.logError(e);
	    ICloudStreamsLogger.cloudServiceLogger.error("0503.0108", this.getNSName().getFullName(), e);
	}
	return false;
    }

	/**
	 * Mirrors registerConnectorService for a given name. setValues passes the old name here before
	 * the new one is registered. No collection key is sent.
	 */
	private void unregisterConnectorService(String vsName) {
		if (vsName != null && !vsName.isEmpty() && ConfigUtil.getInstance().isContextLoaded()) {
			IDataMap input = new IDataMap();

			IDataMap unregisterConnectorServiceInput = new IDataMap();
			unregisterConnectorServiceInput.put(VIRTUAL_SERVICE_NAME, vsName);
			unregisterConnectorServiceInput.put(CONNECTOR_SERVICE_NAME, this.getNSName().getFullName());
			unregisterConnectorServiceInput.put(CONNECTOR_SERVICE_PACKAGE, this.getPackageName());

			input.put(UNREGISTER_CONNECTOR_SERVICE_INPUT, unregisterConnectorServiceInput);

			// Same context class loader swap and restore as in registerConnectorService.
			ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
			try {
				ClassLoader myLoader = this.getClass().getClassLoader();

				Thread.currentThread().setContextClassLoader(myLoader);
				RegistryFacade.unregisterConnectorService(input.getIData());
				isConnectorServiceRegistered = false;
			} catch (Exception e) {
				ServerAPI.logError(e);
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0122",new String[]{this.getNSName().getFullName(),
						vsName}, e);
			} finally{
				Thread.currentThread().setContextClassLoader(oldTccl);
			}
		}
	}

    /**
     * Undoes register in the order base, RegistryFacade, then cache, using the name currently in
     * the model. Returns the result of unregisterCloudstreamService, which is always true.
     */
    public synchronized boolean unregister() {
	super.unregister();
	unregisterConnectorService(this.serviceNodeModel.getVirtualServiceName());
	return unregisterCloudstreamService();
    }

    /**
     * Adds this node to the singleton manager's cache and always reports success.
     */
    private boolean registerCloudstreamService() {
	CloudstreamServiceManager manager = CloudstreamServiceManager.getInstance();
	manager.cacheNode(this);
	return true;
    }

    private boolean unregisterCloudstreamService() {
	CloudstreamServiceManager manager = CloudstreamServiceManager.getInstance();
	manager.uncacheNode(this);
	return true;
    }

    /**
     * Subclasses reshape the given input and output records for their connector. The override flag
     * is passed through to them.
     */
    public abstract void adjustServiceSignature(NSRecord input, NSRecord output, boolean override)
	    throws DetailedException;

    /**
     * Subclasses build the dispatcher that runs an invocation, from the virtual service runtime,
     * the connection node, the managed connection and the pipeline.
     */
    public abstract ICloudStreamsServiceDispatcher getServiceDispatcher(IVirtualServiceRuntime virtualServiceRun,
	    CloudstreamConnectionDataNode conndataNode, CloudstreamManagedConnection managedConnection,
	    IData idatapipeline)
	    throws CloudStreamsConnectorException, ServiceException;

    public ServiceNodeModel getServiceNodeModel() {
	return serviceNodeModel;
    }

    public ServiceRuntimeInfo getServiceRuntimeInfo() {
	return serviceRuntimeInfo;
    }

    /**
     * A set, so a name reported by both the model and the runtime info appears once.
     */
    public Collection<ParameterName> getParameterNames() {
	Collection<ParameterName> pNames = new HashSet<ParameterName>();
	pNames.addAll(getServiceNodeModel().getParameterNames());
	pNames.addAll(getServiceRuntimeInfo().getParameterNames());
	return pNames;
    }

    /**
     * A list in model-then-runtime order. Duplicates are kept.
     */
    public Collection<ParameterValue> getParameterValues() {
	Collection<ParameterValue> pV = new LinkedList<ParameterValue>();
	pV.addAll(getServiceNodeModel().getParameterValues());
	pV.addAll(getServiceRuntimeInfo().getParameterValues());
	return pV;
    }

    public String getInputSignatureName() {
	return getNSName().getNodeName() + INPUT_SIG;
    }

    public String getOutputSignatureName() {
	return getNSName().getNodeName() + OUTPUT_SIG;
    }

    /**
     * Logs the pipeline as XML at error level with code 0503.0219. The tracePipeline result is
     * overwritten by the XML conversion output. Any failure is logged with 0503.0220 and not
     * rethrown.
     */
    protected void printPipeline(IData pipeline) {
	IData output = IDataFactory.create();
	try {
	    output = Service.doInvoke("pub.flow", "tracePipeline", pipeline);
	    IData inputRequestXML = IDataFactory.create();
	    ValuesEmulator.put(inputRequestXML, "document", pipeline);
	    output = Service.doInvoke("pub.xml", "documentToXMLString", inputRequestXML);
	    String xmlData = ValuesEmulator.getString(output, "xmldata");
	    ICloudStreamsLogger.cloudServiceLogger.error("0503.0219", xmlData);
	} catch (Exception e) {
	    ICloudStreamsLogger.cloudServiceLogger.error("0503.0220", e.getLocalizedMessage(), e);
	}
    }

    public void invokeService(IData pipeline) throws DetailedServiceException {
        String currentServiceContext=null;
        CloudstreamManagedConnection managedConnection =  null;
        IDataCursor pipelineCursor = pipeline.getCursor();
        String svcName = this.getNSName().getFullName();
        ICloudStreamsLogger.cloudServiceLogger.trace("0503.0110", svcName);
        ICloudStreamsLogger.cloudServiceLogger.trace("9999.9999", "Input pipeline content:" + pipeline);
        // An alias given in the pipeline overrides the model's default connection name.
        String useConnectionAlias = IDataUtil.getString(pipelineCursor, "$connectionAlias");

        IData connectionIData = IDataUtil.getIData(pipelineCursor, "$connection");
        IData connectionIpaasIData = IDataUtil.getIData(pipelineCursor, "$connection-ipaas");

        CloudstreamConnectionDataNode cloudConnectionDataNode = null;

        boolean isSuccessFactorsSOAPConnector = false;
        boolean isSAPC4C = false;
        boolean isSAPCloudHANA = false;


        // Inline connection data takes precedence over any alias. When both are present,
        // "$connection-ipaas" wins over "$connection".
        if (connectionIpaasIData != null || connectionIData != null) {
            DynamicConnectionNodeFactory handler = DynamicConnectionNodeFactory.getInstance(this);
            try {
                if (connectionIpaasIData != null) {
                    cloudConnectionDataNode = handler.builtioConnectionData(connectionIpaasIData);
                    // Removed so the inline connection document is not passed on in the pipeline.
                    // A fresh cursor is used, so pipelineCursor is not moved.
                    IDataUtil.remove(pipeline.getCursor(), "$connection-ipaas");
                }
                else {
                    cloudConnectionDataNode = handler.inlineConnectionData(pipeline, this.serviceNodeModel.getConnectionGroups());
                }
            } catch (DetailedServiceException e) {
                throw e;
            }
        }

        String contextAwareConnectionAlias = null;
        // Alias path, taken only when no inline connection node was built.
        if(cloudConnectionDataNode == null) {
            if (useConnectionAlias == null) {
                useConnectionAlias = this.serviceNodeModel.getDefaultConnectionName();
            }
            this.serviceRuntimeInfo.setRuntimeConnectionAlias(useConnectionAlias);
            // The context-aware form of the alias is what fault messages show.
            contextAwareConnectionAlias = CloudstreamNodeUtil.getContextAwareNodeName(useConnectionAlias);
            try {
                // Dynamic nodes registered under the alias are checked before the namespace.
                cloudConnectionDataNode = CloudstreamConnectionDataNodeFactory.getDynamicNode(useConnectionAlias);
                NSNode node = null;
                if (cloudConnectionDataNode == null) {
                    node = Namespace.current().getNode(NSName.create(useConnectionAlias));
                    // A missing node, or a node of another type, yields an
                    // INVALID_CLOUD_CONNECTION fault and an early return. No managed connection
                    // exists yet, so there is nothing to release.
                    if (node == null || !(node instanceof CloudstreamConnectionDataNode)) {
                        ICloudStreamsLogger.cloudServiceLogger.error("0503.0112", new String[]{svcName, useConnectionAlias});
                        String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0141", new String[]{contextAwareConnectionAlias}).getMessage();
                        generateSOAPFault(pipeline, "INVALID_CLOUD_CONNECTION", errMsg);
                        return;
                    }
                    cloudConnectionDataNode = (CloudstreamConnectionDataNode)node;
                }

                // A disabled connection yields a DISABLED_CLOUD_CONNECTION fault instead of an
                // attempt to connect.
                if(!cloudConnectionDataNode.isConnectionEnabled()) {
                    ICloudStreamsLogger.cloudServiceLogger.error("0503.0113", new String[]{svcName, useConnectionAlias});
                    String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0142", new String[]{contextAwareConnectionAlias}).getMessage();
                    generateSOAPFault(pipeline, "DISABLED_CLOUD_CONNECTION", errMsg);
                    return;
                }
                // May enable a suspended connection, or throw DetailedServiceException, which
                // leaves this method and is wrapped by baseInvoke.
                handleConn(cloudConnectionDataNode);
                ICloudStreamsLogger.cloudServiceLogger.trace("0503.0117", new String[]{useConnectionAlias, svcName});
            } finally {
                pipelineCursor.destroy();
            }
        } else {
            // On the inline path, the node's namespace name is recorded as the runtime alias.
            this.serviceRuntimeInfo.setRuntimeConnectionAlias(cloudConnectionDataNode.getNSName().getValue());
        }


        try {
            //Initialize ConnectorResourceType
            String svcConnectionType = this.serviceNodeModel.getConnectionType();

            // A blank connection type in the model falls back to a fixed default type name.
            if(svcConnectionType == null || svcConnectionType.isEmpty())
                svcConnectionType= "sagcloud";

            // The connector resource is looked up by the connection's connector ID and provider,
            // plus the pipeline's "project" string.
            ConnectorResourceType connector = CloudStreamsProviderManager.getInstance()
                    .getConnectorResourceType(cloudConnectionDataNode.getConnectorID(),
                            cloudConnectionDataNode.getProviderName(), ValuesEmulator.getString(pipeline, "project"));
            CloudstreamsConnection connection = connector.getConnection(svcConnectionType);
            // An incompatible connection type raises a plain Exception. The generic catch below
            // turns it into an ERROR_INVOKING_CLOUD_SERVICE fault.
            if (!connection.isCompatible(cloudConnectionDataNode.getConnectionType()))
                throw new Exception(
                        ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
                                .newMessage("0503.0551", new String[]{svcName, cloudConnectionDataNode.getNodeName()})
                                .getMessage()
                );

            // Connector IDs are compared case-insensitively. A match selects the helper-based
            // connection path, and also stops the finally block from closing the connection.
            isSuccessFactorsSOAPConnector=cloudConnectionDataNode.getConnectorID().equalsIgnoreCase("com.zallador.cloudstreams.successfactors_v1");
            isSAPC4C=cloudConnectionDataNode.getConnectorID().equalsIgnoreCase("com.zallador.cloudstreams.sap.c4c.odata_v2");
            isSAPCloudHANA=cloudConnectionDataNode.getConnectorID().equalsIgnoreCase("com.zallador.cloudstreams.sap.s4hanacloud.odata_v2");


            if(isSuccessFactorsSOAPConnector||isSAPC4C||isSAPCloudHANA){
                managedConnection = this.getConnection(cloudConnectionDataNode);
            }else{
                // Other connectors take a fresh connection from the node's managed connection
                // factory, and the finally block closes it.
                CloudstreamManagedConnectionFactory managedConnFac = (CloudstreamManagedConnectionFactory) cloudConnectionDataNode.getManagedConnectionFactory();
                managedConnection = managedConnFac.getConnection(null,
                        cloudConnectionDataNode);
                ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[]{"Created Connection in legacy way: " + managedConnection.hashCode()});
            }
            ICloudStreamsLogger.cloudServiceLogger.trace("0503.0114", svcName);
            // A missing runtime bean yields a VIRTUAL_SERVICE_INIT_ERROR fault. The finally block
            // still runs and releases the connection.
            IVirtualServiceRuntime vsRun = (IVirtualServiceRuntime) ConfigUtil.getInstance()
                    .getBean("cloudstreamsVSRuntime");

            if (vsRun == null) {
                ICloudStreamsLogger.cloudServiceLogger.error("0503.0116", new String[]{svcName});
                String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0143").getMessage();
                generateSOAPFault(pipeline, "VIRTUAL_SERVICE_INIT_ERROR", errMsg);
                return;
            }

            // Saves the backend's service context so the finally block can put back whatever value
            // it had before dispatch.
            if(managedConnection!=null && managedConnection.getBackendConnection()!=null)
                currentServiceContext = (String)managedConnection.getBackendConnection().getProperty("cn.serviceContext");
            ICloudStreamsServiceDispatcher serviceDispatcher = ServiceDispatcherFactory.getInstance()
                    .getServiceDispatcher(vsRun, this,  cloudConnectionDataNode, managedConnection, pipeline);

            ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", "Started preparing the metadata for the service " + svcName + ".");
            // prepare builds the service metadata and must run before invoke.
            serviceDispatcher.prepare();
            ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", "Completed preparing the metadata for the service " + svcName + ".");
            ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", "Invocation started  for the service " + svcName + ".");
            serviceDispatcher.invoke();
            ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", "Invocation completed for the service " + svcName + ".");

            ICloudStreamsLogger.cloudServiceLogger.trace("0503.0111", svcName);
        } catch (ResourceException e) {
            ICloudStreamsLogger.cloudServiceLogger.error("0503.0128", new String[]{svcName}, e);
            String cause = (e.getCause() != null)? e.getCause().getLocalizedMessage() : e.getLocalizedMessage();
            String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
                    .newMessage("0503.0144", new String[]{contextAwareConnectionAlias, cause}).getMessage();
            generateSOAPFault(pipeline, "UNABLE_TO_RETRIEVE_CONNECTION_FROM_POOL", errMsg);
            checkAndSuspend(svcName, cloudConnectionDataNode, e, errMsg);
        } catch (Exception e) {
        	String faultReason=e.getLocalizedMessage();
	         if(e.getCause()!=null){
	         	if(StringUtil.isNullEmptyOrBlankString(faultReason))
	         		faultReason=e.getCause().getLocalizedMessage();
	         	else if(e.getCause().getLocalizedMessage()!=null)
	         		faultReason = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0524", new String[]{faultReason,e.getCause().getLocalizedMessage()}).getMessage();
	         }

            String[] params={svcName,
                    this.serviceNodeModel.getVirtualServiceName(),
                    faultReason};
            ICloudStreamsLogger.cloudServiceLogger.error("0503.0120",params, e);
            generateSOAPFault(pipeline, "ERROR_INVOKING_CLOUD_SERVICE", faultReason);
        } finally {
        	// Runs on success, fault and exception alike.
        	pipelineCursor.destroy();
        	// Restores the saved service context. Only connections from the legacy factory path
        	// are closed here, and a close failure is only logged as a warning.
        	if(managedConnection!=null && managedConnection.getBackendConnection()!=null){
        		managedConnection.getBackendConnection().setProperty("cn.serviceContext", currentServiceContext);
				if(!isSuccessFactorsSOAPConnector && !isSAPC4C && !isSAPCloudHANA) {
					try {
						ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Closing Connection in legacy way : " + managedConnection.hashCode()});
						managedConnection.close();
					} catch (ResourceException e) {
						ICloudStreamsLogger.cloudServiceLogger.warn("0503.0118", new String[] { this.serviceNodeModel.getDefaultConnectionName(), e.getLocalizedMessage() }, e);
					}
				}
        	}
			// A dynamic node built from inline pipeline data lives for one call only. Its password
			// handles are cleaned, it is disabled, and it is removed from the factory. Failures
			// are logged and do not replace the fault or result already in the pipeline.
			if(ConnectionNodeType.dynamic.equals(cloudConnectionDataNode.getConnectionNodeType())
					&& cloudConnectionDataNode.isEnabled()
					&& (connectionIpaasIData != null || connectionIData != null)) {
				ICloudStreamsLogger.cloudServiceLogger.trace("0504.0018", new Object[]{svcName, Thread.currentThread().getId(), Thread.currentThread().hashCode()});
				try {
					cloudConnectionDataNode.cleanPassmanHandles();
					cloudConnectionDataNode.disable(false);
					CloudstreamConnectionDataNodeFactory.removeDynamicNode(cloudConnectionDataNode.getNSName().toString());
				} catch (DetailedException | PasswordManagerException e) {
					ICloudStreamsLogger.cloudServiceLogger.error("0504.0021", new Object[]{svcName, Thread.currentThread().getId(), Thread.currentThread().hashCode()}, e);
				}
			}

        }



    }


    /**
     * An empty error code does nothing. Code 107, which the code treats as "no connection
     * available", is only traced, so a busy pool does not suspend the connection. Any other code
     * suspends the connection node with the fault message.
     */
    private void checkAndSuspend(String svcName, CloudstreamConnectionDataNode cloudConnectionDataNode,
	    ResourceException e, String errMsg) {

	String errorCode = e.getErrorCode();
	if (!StringUtil.isEmpty(errorCode)) {
	    String noConnAvailable = String.valueOf(107);
	    if (errorCode.equals(noConnAvailable)) {
		ICloudStreamsLogger.cloudServiceLogger
			.trace("0503.0260", "No connection is available to execute:" + svcName + ".");
	    } else {
		cloudConnectionDataNode.suspendConnection(errMsg);
	    }
	}
    }

	/**
	 * Synchronizes on the connection node, so concurrent invocations cannot enable the same
	 * suspended node twice.
	 */
	private void handleConn(CloudstreamConnectionDataNode cloudConnectionDataNode) throws DetailedServiceException {
		synchronized (cloudConnectionDataNode) {
			String serviceName = this.getNSName().getNodeName().toString();
			String threadMsg = " Thread Id [" + Thread.currentThread().getId() + "] with thread hash code [" + Thread.currentThread().hashCode() + "] ";
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[]{">>>>>>>>" + threadMsg + "Entering handleConn call having connection node:" + cloudConnectionDataNode.hashCode() + " and service: " + serviceName});
			String nodeName = cloudConnectionDataNode.getNodeName();
			// With lazy asset loading off, the node is used as it is. A suspended node that has no
			// factory is logged at info level, and the method returns without enabling it.
			if (!PGAxisOperationClient.isLazyAssetLoadingEnabled()) {
				if (cloudConnectionDataNode.getRuntimeState().state == ConnectionRuntimeState.State.SUSPEND && cloudConnectionDataNode.getManagedConnectionFactory() == null) {
					String message = threadMsg + "Cannot execute service "
							+ serviceName + " as connection " + nodeName + " is in SUSPEND state in a non lazy load scenario and looks like it is not initialized";
					ICloudStreamsLogger.cloudServiceLogger.info("0503.0260", new String[]{message});
				}
				return;
			}
			// Checked again under the lock, because another thread may have disabled the node
			// after invokeService's own check.
			if (!cloudConnectionDataNode.isConnectionEnabled()) {
				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0142", new String[]{nodeName}).getMessage();
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", errMsg);
				throw new DetailedServiceException(errMsg);
			}
			// An enabled node in SUSPEND state that already has a factory is left as it is. One
			// without a factory is enabled and then activated here, on first use.
			if (cloudConnectionDataNode.isEnabled() && cloudConnectionDataNode.getRuntimeState().state == ConnectionRuntimeState.State.SUSPEND) {
				if (cloudConnectionDataNode.getManagedConnectionFactory() != null) {
					String message = threadMsg + "The connection " + nodeName + " is already initialized and is in SUSPEND state";
					ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[]{message});
					return;
				}
				try {
					ICloudStreamsLogger.cloudServiceLogger.info("0503.0260", new String[]{threadMsg + "Going to enable following connection: " + nodeName + " during following service invocation: " + serviceName});
					cloudConnectionDataNode.enable();
					String message = "Connection" + nodeName + " moved to Enabled state during service invocation of following service: " + serviceName;
					cloudConnectionDataNode.activateConnection(message);
				} catch (DetailedException e) {
					ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]{threadMsg + "Error while enabling connection " + nodeName + " during invoke of "
							+ serviceName + " so going to disable the connection"});
					Consumer<String> logConsume = (String str) -> ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", str);
					Util.logErrStack(e, logConsume);
					try {
						this.disableConnection(cloudConnectionDataNode, serviceName);
					} catch (DetailedException exception) {
						ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]{threadMsg + "Error while disabling connection '" + nodeName + "'"});
						throw new DetailedServiceException(exception.getLocalizedMessage());
					}
					throw new DetailedServiceException(e.getLocalizedMessage());
				}
			}
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[]{"<<<<<<<<" + threadMsg + "Exiting handleConn call for:" + serviceName});
		}
	}

	/**
	 * Logs at error level, then disables the node, passing false to disable.
	 */
	void disableConnection(CloudstreamConnectionDataNode cloudConnectionDataNode, String serviceName) throws DetailedException {
		ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]{"Disabling connection '" + cloudConnectionDataNode.getNodeName() + "' as connection enable failed during invoke of " + serviceName});
		cloudConnectionDataNode.disable(false);
	}

    /**
     * Places the fault in the pipeline under the output signature name as {fault: {code:
     * {namespaceName: "", localName: id}, reasons: [{*body: "id: text"}]}}. For example, id
     * "DISABLED_CLOUD_CONNECTION" with text "X" gives a body of "DISABLED_CLOUD_CONNECTION: X".
     */
    private void generateSOAPFault(IData pipeline, String faultID, String faultString) {

	IData serviceOutputNameIData = IDataFactory.create();
	IDataCursor serviceOutputCursor = serviceOutputNameIData.getCursor();

	// generate fault
	IData fault = IDataFactory.create();
	IDataCursor faultCursor = fault.getCursor();

	IData code = IDataFactory.create();
	IDataCursor codeCursor = code.getCursor();
	IDataUtil.put(codeCursor, "namespaceName", "");
	IDataUtil.put(codeCursor, "localName", faultID);
	codeCursor.destroy();
	IDataUtil.put(faultCursor, "code", code);

	IData[] reasons = new IData[1];
	reasons[0] = IDataFactory.create();
	IDataCursor reasonsCursor = reasons[0].getCursor();
	IDataUtil.put(reasonsCursor, "*body", faultID + ": " + faultString);
	reasonsCursor.destroy();
	IDataUtil.put(faultCursor, "reasons", reasons);
	faultCursor.destroy();
	// fault generated

	IDataUtil.put(serviceOutputCursor, "fault", fault);
	serviceOutputCursor.destroy();

	String serviceOutputName = this.getNSName().getNodeName() + OUTPUT_SIG;
	ValuesEmulator.put(pipeline, serviceOutputName, serviceOutputNameIData);
    }

    /**
     * Returns the package's collection keys file when it exists, and an empty list otherwise.
     */
    public List getPersistedFiles() {

	List<File> files = new ArrayList<>();
	// add collection keys resource file
	File file = getFile();
	if (file != null && file.exists()) {
	    files.add(file);
	}

	return files;
    }


    /**
     * Resolves the file <packages dir>/<package>/config/connectors/cls-collectionKeys.xml. Every
     * node in a package therefore reports the same file.
     */
    private File getFile() {

        String pkgName = this.getPackage().getName();

	File dir = new File(PackageManager.getPackageDir(),
		pkgName + File.separator + "config" + File.separator + "connectors");
	return new File(dir, "cls-collectionKeys.xml");
    }

    /**
     * Used only for the three connector IDs matched in invokeService. invokeService does not close
     * connections obtained here.
     */
    private CloudstreamManagedConnection getConnection(CloudstreamConnectionDataNode cloudConnectionDataNode) throws ResourceException, ServerException {

        return CloudStreamsConnectionHelper.getConnection(cloudConnectionDataNode);


    }

	/**
	 * Declares a single dependency, on the model's default connection name.
	 */
	public NSReference[] getDependencies() {
		String defaultConnectionName = this.serviceNodeModel.getDefaultConnectionName();
		NSReference nsReference = new NSReference(NSName.create(defaultConnectionName), "");
		return new NSReference[]{nsReference};
	}
}
