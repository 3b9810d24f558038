/*
 * Namespace node for a streaming listener. Its persisted configuration lives in a
 * ListenerNodeModel, written out by nodePropertiesToIData and reloaded through
 * initializeListenerNodeModel. Enabling runs the connector's "start" operations over a managed
 * connection taken from the listener's default connection node. Extensions returned by those
 * operations are gathered into extIdInstanceMap and handed, with the runtime variable map, to a
 * CloudStreamsListenerNodeSubscriber, and the runtime state becomes ACTIVE. Disabling runs the
 * "stop" operations, disables the subscriber and resets the state to DISABLED. register and
 * unregister add the node to, and remove it from, the CloudStreamsListenerNodeManager cache;
 * unregister also disables an enabled listener.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.ListenerLogAction;
import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.ListenerServiceAction;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.zallador.cloudstreams.conn.api.IConfigurationManager;
import com.zallador.cloudstreams.conn.api.IConnectionConfiguration;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnectionFactory;
import com.zallador.cloudstreams.connection.handlers.CloudStreamsMessage;
import com.zallador.cloudstreams.connection.handlers.IConnectionHandler;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.CloudStreamsListenerConnectionMetadataService;
import com.zallador.cloudstreams.metadata.ConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.resource.ResourceException;

import org.cometd.bayeux.client.ClientSession;

/** This class represents the IRT CloudStreams listener node */
public class CloudStreamsListenerNode extends CloudstreamNSNode {

  
    /**
     * Key stamped into every persisted property set by nodePropertiesToIData, always with
     * VERSION_VALUE 1.
     */
    public static final String VERSION_KEY = "connectionNodeVersion";
    public static final int VERSION_VALUE = 1;

    /**
     * The type name and the "Streaming" subtype form LISTENER_NODE_TYPE, which both constructors
     * pass to the super constructor and getIRTNodeType returns.
     */
    public  static final String LISTENER_NODE_TYPE_NAME = "CloudStreamsListener";
    private static final String NS_SUBTYPE_SOAP = "Streaming";
    public static final NSType LISTENER_NODE_TYPE = NSType.create(LISTENER_NODE_TYPE_NAME, NS_SUBTYPE_SOAP);

    public static final String CREDENTIALS_PASSWORD_KEY = ".cr.password";
    public static final String PASSMAN_KEY_PREFIX = "com.zallador.cloudstream.";

    /**
     * Holds all configuration of the listener; every getter and setter below delegates to it, and
     * persistence reads and writes it as IData.
     */
    protected ListenerNodeModel listenerNodeModel;
    /**
     * Captured once in each constructor from the NSName; used for logging and for looking the node
     * up in CloudStreamsListenerNodeManager.
     */
    private String nodeName;
    /**
     * A field initializer runs after the super constructor, so getNSName is already usable when
     * initRuntimeState logs; every new node starts in the DISABLED runtime state with no detail
     * entries.
     */
    private ListenerRuntimeState runtimeState=initRuntimeState();
    private ListenerRuntimeState initRuntimeState() {
       ICloudStreamsLogger.streamingLogger.trace("0103.0054", new String[]{"Init " + this.getNSName() + " listener with SUSPEND "});
       ListenerRuntimeState runtimeState =new ListenerRuntimeState(ListenerRuntimeState.State.DISABLED);
       return runtimeState;
    }

    /**
     * CloudStreamsListenerNode constructor. Sets the NSType and creates an empty listener node model.
     *
     * @param namespace
     * @param pkg
     * @param nsName
     */
    public CloudStreamsListenerNode(Namespace namespace, NSPackage pkg, NSName nsName) {
        // Starts with an empty model; the real properties arrive later through
        // setNodePropertiesFromIData or setNodeValues.
        super(namespace, pkg, nsName, LISTENER_NODE_TYPE);
        this.nodeName = this.getNSName().toString();
        this.listenerNodeModel = new ListenerNodeModel();
    }

    /**
     * Constructor so we can create CloudStreamsListenerNode used by the Manage Alias GUI
     */
    CloudStreamsListenerNode(Namespace namespace, NSPackage pkg, NSName nsName, String providerName, String connectorID,
                             String defaultConnectionName, String listenerName, String listenerConnectionType) {
        // Package-private; builds the model directly from the identifying values supplied by the
        // alias management UI instead of loading stored properties.
        super(namespace, pkg, nsName, LISTENER_NODE_TYPE);
        this.nodeName = this.getNSName().toString();
        this.listenerNodeModel = ListenerNodeModel.create(providerName, connectorID, defaultConnectionName, listenerName, listenerConnectionType);

    }

    /**
     * Gets the Node name of the CustomIRTNode
     *
     * @return
     */
    public String getNodeName() {
        // Derives the name from the NSName on every call rather than returning the cached nodeName
        // field.
        return this.getNSName().toString();
    }

    /**
     * Returns the NS type of this listener node.
     */
    @Override
    public NSType getIRTNodeType() {
        return LISTENER_NODE_TYPE;
    }

    public ListenerNodeModel getListenerNodeModel() {
        return this.listenerNodeModel;
    }

    /**
     * Gets the backend connector name for which the connection was created.
     *
     * @return
     */
    public String getConnectorID() {
        // The following accessors only delegate to the model, so they reflect whatever
        // setModelIData last loaded or the setters last changed.
        return this.listenerNodeModel.getConnectorID();
    }

    /**
     * Gets the listener name for the connector
     *
     * @return
     */
    public String getListenerName() {
        return this.listenerNodeModel.getListenerName();
    }

    /**
     * Gets the provider name for the connection.
     *
     * @return
     */
    public String getProviderName() {
        return this.listenerNodeModel.getProviderName();
    }

    /**
     * Gets the listener connection type .
     *
     * @return
     */
    public String getConnectionType() {
        return this.listenerNodeModel.getConnectionType();
    }

    /**
     * Gets connection Node Name .
     *
     * @return
     */
    public String getConnectionName() {
        return this.listenerNodeModel.getDefaultConnectionName();
    }

    /**
     * Gets the connection group properties for cloud streams listener
     *
     * @return
     */
    public IData getConnectionGroupProperties() {
        return this.listenerNodeModel.getConnectionGroupProperties();
    }

    /**
     * Set the connection group properties for cloud streams listener
     *
     * @param connectionGroupProperties of {@link IData} type
     */
    public void setConnectionGroupProperties(IData connectionGroupProperties) {
        this.listenerNodeModel.setConnectionGroupProperties(connectionGroupProperties);
    }

    /**
     * Sets the CloudStreams Subscriber Data
     */
    public void setSubscriberData(IData subscriberData) {
        this.listenerNodeModel.setCloudStreamsSubscriberData(subscriberData);
    }

    /**
     * Sets the CloudStreams Event Data
     */
    public void setEventData(IData eventData) {
        this.listenerNodeModel.setCloudStreamsActionData(eventData);
    }

    /**
     * Gets the boolean value whether listener is enabled.
     *
     * @return boolean
     */
    public boolean isListenerEnabled() {
        return Boolean.valueOf(this.listenerNodeModel.isListenerEnabled());
    }

    /**
     * Sets the boolean value for listener.
     *
     * @param listenerEnabled
     */
    public void setListenerEnabled(boolean listenerEnabled) {
        // The model receives the flag as text, so true is stored as "true" and false as "false".
        this.listenerNodeModel.setListenerEnabled(String.valueOf(listenerEnabled));
    }

    @Override
    protected IData nodePropertiesToIData() {
        // Adds the version entry to the IData returned by the model and returns that same object
        // for persistence; the cursor is destroyed once the single put is done.
        IData listenerProperties = this.listenerNodeModel.getModelIData();
        IDataCursor listenerCursor = listenerProperties.getCursor();
        IDataUtil.put(listenerCursor, VERSION_KEY, VERSION_VALUE);
        listenerCursor.destroy();
        return listenerProperties;
    }

    @Override
    protected void setNodePropertiesFromIData(IData data) {
        // Loading follows the same path as setNodeValues, so stored properties also get their
        // event document reference resolved.
        initializeListenerNodeModel(data);
    }

    /**
     * Saves the node which maybe new or existing. Converts the data to {@link Values}
     * and sets them on the node.
     *
     * @param nsdata the data associated with the node
     */
    @Override
    public void setFromData(IData nsdata) {
        // Converts the incoming IData into Values and passes it to setValues.
        setValues(CloudstreamNodeUtils.iDataToValues(nsdata));
    }

    /**
     * Sets the values of the namespace node from an IS {@link Values} object.
     *
     * @param nsvalues the values for the node retrieved from the Manage Alias GUI
     */
    public void setNodeValues(Values nsvalues) {
        IDataCursor idc = nsvalues.getCursor();
        // The properties must be nested under "cloudNodeProperties"; when that key is missing,
        // IDataUtil.getIData yields null and that null is passed on as is.
        IData properties = IDataUtil.getIData(idc, "cloudNodeProperties");
        initializeListenerNodeModel(properties);
        idc.destroy();
    }

    /**
     * {@inheritDoc}
     * @throws DetailedException
     */
    protected void enable() throws DetailedException {
        // Enabling without an argument asks for the node to be persisted.
        this.enable(true);
    }

    /**
     * {@inheritDoc}
     * @throws DetailedException
     */
    protected void enable(boolean persist) throws DetailedException {
        // The order is fixed: the subscription switch check, the subscriber name check, the
        // backend start operations, subscriber enablement, the flag and runtime state, then the
        // save. Any exception on the way sets the flag back to false, saves with the same persist
        // value and is rethrown wrapped in a DetailedException.
        try {
            
            // The server property defaults to true; when it is false the method returns at once,
            // leaving the flag, the runtime state and the stored node untouched.
            if (!Config.getBooleanProperty(true, "watt.wst.listener.subscribe"))
            {
                 String message = "Skipping enablement of listener node: "+this.nodeName+
                         " as subscription of listener is disabled for current Integration Server";
                 ICloudStreamsLogger.listenerLogger.warn("0504.0091", message);
              return;
            }
            
            // The subscriber name and the subscriber itself come from the instance cached in the
            // manager under this node's name, while the flag, the runtime state and the save apply
            // to this instance.
            CloudStreamsListenerNode listenerNode = CloudStreamsListenerNodeManager.getManager().getListenerNode(this.nodeName);
            String subscriberName = listenerNode.getListenerNodeModel().getSubscriberName();
            // A null, empty or blank subscriber name stops enabling before any backend call; the
            // DetailedException thrown here is caught below, so the node is still saved as
            // disabled.
            if (StringUtil.isNullEmptyOrBlankString(subscriberName)) {
                String msg = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0039", new Object[]{subscriberName}).getMessage();
                throw new DetailedException(msg);
            }
            
            // This must run before the subscriber is built, because it fills extIdInstanceMap,
            // which processExtensions reads two lines later.
            invokeStartupSequence();
           
            CloudStreamsListenerNodeSubscriber listenerNodeSubscriber =
                    new CloudStreamsListenerNodeSubscriber(listenerNode);
            listenerNodeSubscriber.processExtensions(this.getExtIdInstanceMap());
            listenerNodeSubscriber.setRuntTimeVarMap(this.getRuntTimeVarMap());
            listenerNodeSubscriber.enable();
            this.setListenerEnabled(true);
            // Called only after the subscriber is enabled, so the state moves from SUSPEND or
            // DISABLED to ACTIVE only on a successful start.
            activateListener(LISTENER_TRANSITIONING_TO_ENABLED);
            ICloudStreamsLogger.listenerLogger.info("0504.0091", "Going to persist node during enabling for listener alias: "+listenerNode.getNodeName()+" as : "+persist);
            ListenerNodeUtil.saveNode(this,persist);
        } catch (Exception e) {
            this.setListenerEnabled(false);

            ListenerNodeUtil.saveNode(this,persist);
            throw new DetailedException(e);
        }
    }
    
    /**
     * Message texts recorded as state details when the runtime state changes; enable passes the
     * enabling text to activateListener.
     */
    public static final String LISTENER_DISABLED="Disabling the listener. Transitioning listener state to Disabled.";
    public static final String LISTENER_TRANSITIONING_TO_ENABLED="Enabling the listener. Transitioning listener state to Enabled.";
    public static final String LISTENER_DEFERRED_ENABLING="Listener is initialized but suspended until the first usage. Transitioning listener state to Suspended.";

    /**
     * {@inheritDoc}
     * @throws DetailedException
     */
    protected void disable() throws DetailedException {
       // Disabling without an argument asks for the node to be persisted.
       this.disable(true);
    }

    /**
     * {@inheritDoc}
     * @throws DetailedException
     */
    protected void disable(boolean persist) throws DetailedException {
        // The backend stop operations run before the subscriber is disabled. On success the flag
        // becomes false and a fresh DISABLED state replaces the old one, dropping its detail
        // entries. On any failure the flag is set back to true, the node is saved and the
        // exception is wrapped.
        try {
        	
            CloudStreamsListenerNode listenerNode = CloudStreamsListenerNodeManager.getManager().getListenerNode(this.nodeName); 
            CloudStreamsListenerNodeSubscriber listenerNodeSubscriber = new CloudStreamsListenerNodeSubscriber(listenerNode); 

            invokeShutdownSequence();
            listenerNodeSubscriber.disable();
            this.setListenerEnabled(false); 
            ListenerRuntimeState runtimeState = new ListenerRuntimeState(ListenerRuntimeState.State.DISABLED);
            this.setRuntimeState(runtimeState);
            ListenerNodeUtil.saveNode(this,persist);
        } catch (Exception e) {
            this.setListenerEnabled(true);
            ListenerNodeUtil.saveNode(this,persist);
            throw new DetailedException(e);
        }
    }

    /**
     * Collects warnings for a listener that has neither a service action nor a log level.
     * @throws DetailedException
     */
    public List<String> handleWarning() throws DetailedException {
        // Yields at most one message. It appears only when a service action object exists, its
        // name is blank and the log action's level is also blank; a null service action yields an
        // empty list. The message is localized to the current invoke locale and also written to
        // the listener log.
        List<String> warning = new ArrayList<>();
        
        ListenerServiceAction serviceActionData = this.getListenerNodeModel().getListenerServiceAction();
        ListenerLogAction logActionData = this.getListenerNodeModel().getListenerLogAction();
            if (serviceActionData != null && StringUtil.isNullEmptyOrBlankString(serviceActionData.getName()) && StringUtil.isNullEmptyOrBlankString(logActionData.getLevel())) {
                String msg=ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0044", new String[] {this.getNodeName()}).getMessage(InvokeState.getCurrentLocale());
                warning.add(msg);
                ICloudStreamsLogger.listenerLogger.warn("0504.0044", new String[] {this.getNodeName()});
            }

        
        return warning;
      }

    /**
     * Adds the node to the cache. If caching fails, the error is recorded and
     * <code>false</code> is returned. {@inheritDoc}
     */
    public boolean register() {
        // Logs the placeholder "<???>" when no name has been captured.
        ICloudStreamsLogger.listenerLogger.trace("0504.0006", (this.nodeName==null)?"<???>":this.nodeName);
        boolean result = true;
        // Every Throwable, including Errors, is caught. The failure is stored on the node with
        // setError, written to both the server log and the listener log, and reported as false
        // instead of being thrown.
        try {
            CloudStreamsListenerNodeManager.getManager().cacheNode(this);
        }
        catch (Throwable tt) {
            result = false;
            setError(tt);
            ServerAPI.logError(tt);
            ICloudStreamsLogger.listenerLogger.error("0504.0008", (this.nodeName==null)?"<???>":this.nodeName, tt);
        }
        return result;
    }

    /**
     * Removes the node from cache and disables the listener if it is enabled. {@inheritDoc}
     */
    public boolean unregister() {
        // Always returns true. The node is removed from the cache first, and failures are only
        // recorded with setError and logged.
        ICloudStreamsLogger.listenerLogger.trace("0504.0009", (this.nodeName==null)?"<???>":this.nodeName);
        
     try {
            CloudStreamsListenerNodeManager.getManager().uncacheNode(this);
            // Synchronizing on the node keeps the enabled check and the disable together against
            // other code synchronized on the same node; false is passed through disable as the
            // persist argument of ListenerNodeUtil.saveNode.
            synchronized(this)
            {
               if( this.isListenerEnabled())
               {
                 this.disable(false);
               }
            }
        } catch (Throwable t) {
            setError(t);
            ICloudStreamsLogger.listenerLogger.error("0504.0010", (this.nodeName==null)?"<???>":this.nodeName);
        }
        return true;
    }

    /**
     * Gets the dependencies of the node {@inheritDoc}
     */
    public NSReference[] getDependencies() {
        // The default connection and the event namespace are always listed. The service action and
        // both error handler services are added only when their names are not blank. For example,
        // connection "a:conn", event document "a:evt" and service "a:svc" with no error handlers
        // give three references.
        List<NSReference> dependencyList = new ArrayList<>();
        dependencyList.add(new NSReference(NSName.create(this.listenerNodeModel.getDefaultConnectionName()), ""));

        dependencyList.add(new NSReference(NSName.create(this.listenerNodeModel.getEventNamespace()), ""));

        ListenerServiceAction listenerServiceAction = this.listenerNodeModel.getListenerServiceAction();
        if (listenerServiceAction != null && !StringUtil.isNullEmptyOrBlankString(listenerServiceAction.getName())) {
            dependencyList.add(new NSReference(NSName.create(listenerServiceAction.getName()), ""));
        }

        if (!StringUtil.isNullEmptyOrBlankString(this.listenerNodeModel.getErrorHandlerService())) {
            dependencyList.add(new NSReference(NSName.create(this.listenerNodeModel.getErrorHandlerService()), ""));
        }

        if (!StringUtil.isNullEmptyOrBlankString(this.listenerNodeModel.getErrorHandlerCallbackService())) {
            dependencyList.add(new NSReference(NSName.create(this.listenerNodeModel.getErrorHandlerCallbackService()), ""));
        }
        return dependencyList.toArray(new NSReference[dependencyList.size()]);
    }

    /**
     * {@inheritDoc} <br> Modifies the listener service action name, the error handler service names or the
     * <code>eventNamespace</code> parameter with new names in response to a change in the non-programmatic node names. This helps
     * to reset programmatic names that become void on modification of
     * non-programmatic nodes. <br>
     * <ul>
     * <li>Currently, this takes care of <code>eventNamespace</code>
     * modification, if the node was a record.</li>
     * </ul>
     * Subclasses can override this method to have their own logic to reset the
     * programmatic ids when their non-programmatic elements change.
     */
    public boolean nodeChanged(NSName oldNode, NSName newNode) {
        // Looks up the renamed node under its new name to learn its type, so that node must
        // already be resolvable in the current server namespace.
        String newNamespace = newNode.getFullName();
        NSNode niNode = com.wm.app.b2b.server.ns.Namespace.current().getNode(newNamespace);
        String nodeType = niNode.getNodeTypeObj().getType();
        
        String eventNamespace = this.listenerNodeModel.getEventNamespace();
        // Unless the old name equals the event namespace, a service rename is applied to whichever of
        // the service action, the error handler service and the error handler callback service bears
        // the old name. A record rename replaces the event namespace. Any other node type leaves the
        // model unchanged and returns false.
        if ("service".equals(nodeType) && !(eventNamespace.equals(oldNode.getFullName()))) 
        {
            ListenerServiceAction listenerServiceAction = this.listenerNodeModel.getListenerServiceAction();
            if (listenerServiceAction != null && oldNode.getFullName().equals(listenerServiceAction.getName()))
                listenerServiceAction.setName(newNamespace);
            if (oldNode.getFullName().equals(this.listenerNodeModel.getErrorHandlerService()))
                this.listenerNodeModel.getListenerErrorHandlerConfig().setErrorHandlerServiceName(newNamespace);
            if (oldNode.getFullName().equals(this.listenerNodeModel.getErrorHandlerCallbackService()))
                this.listenerNodeModel.getListenerErrorHandlerConfig().setCustomServiceName(newNamespace);
            return true;
        }
        else if("record".equals(nodeType))
        {
            // A record rename replaces the event namespace whether or not the old name matched the
            // current value.
            this.listenerNodeModel.setEventNamespace(newNamespace);
            return true;
        }
        return false;
    }

    /**
     * Creates the listener node model using the individual nodes
     *
     * @param properties
     */
    private void initializeListenerNodeModel(IData properties) {
        // The model is loaded first because the event namespace passed to getEventDocRefNode is
        // read from it; the resolved node is then attached to the model as its event document
        // reference.
        this.listenerNodeModel.setModelIData(properties);
        NSNode eventNode = getEventDocRefNode(this.listenerNodeModel.getEventNamespace());
        this.listenerNodeModel.initializeEventDocRef(eventNode);

    }

    /**
     * Gets the IS Document Reference Node for input event namespace.
     *
     * @param eventDocRefNode
     * @return
     */
    public NSNode getEventDocRefNode(String eventDocRefNode) {
        // Resolves the name against the Integration Server namespace current at call time.
        com.wm.app.b2b.server.ns.Namespace serverNS = com.wm.app.b2b.server.ns.Namespace.current();
        return serverNS.getNode(eventDocRefNode);
    }

    /**
     * Runs each "start" operation of the connector's listener metadata in turn. Each operation
     * gets its own handler and its own managed connection, which the finally block closes. The
     * first failure or fault stops the remaining operations and propagates to enable.
     */
    private void invokeStartupSequence() throws DetailedException, IOException, Exception {
        CloudStreamsListenerConnectionMetadataService listenerConnectionMetadataService =null;
        try {
         listenerConnectionMetadataService = new CloudStreamsListenerConnectionMetadataService(this);
        }
        catch (ConnectionMetadataException cme) {
            throw new DetailedException(cme.getLocalizedMessage());
        }
      
        // Operations run in the order getConnectionOperations returns them.
        for (InteractionType interaction : listenerConnectionMetadataService.getConnectionOperations("start")) {
              

          IConnectionHandler handler=null;
          try {
              handler = listenerConnectionMetadataService.createConnectionHandler(interaction.getType());
              } catch(CloudStreamsConnectorException cce) {
              throw new DetailedException(cce.getLocalizedMessage()); 
              }
          
          CloudstreamManagedConnection managedConnection=null;
            try {
             
             managedConnection= getManagedConnection();
               
             CloudStreamsMessage loginRequest = prepareRequest(interaction, handler, listenerConnectionMetadataService,managedConnection);
             CloudStreamsMessage responseMessage =
                     handler.execute(loginRequest, managedConnection.getBackendConnection(),
                                     managedConnection.getFactory().getBackEndConnManager(),
                                     interaction);
             IData messagePart = responseMessage.getMessagePart();
                if (messagePart != null) {
                    // Only a Map found under "extensionOutput" is used. Its entries are copied
                    // into extIdInstanceMap with put, so an extension id returned by an operation
                    // replaces any instance already stored under that id.
                    Object object=ValuesEmulator.get(messagePart,"extensionOutput");
                if(object!=null && object instanceof Map)
                {
                    @SuppressWarnings("unchecked") Map<String,ClientSession.Extension> extMap = (Map<String,ClientSession.Extension>)object;
                    Set<String> keySet = extMap.keySet();
                    for (String extId : keySet) {
                       this.getExtIdInstanceMap().put(extId,extMap.get(extId));
                    }
                }
             }
             // The response is mapped before the fault check, so output processing also runs for
             // fault responses, and only afterwards is the fault string raised as an error.
             processResponse(responseMessage, interaction, handler, managedConnection);
             if (responseMessage.isFault()) throw new DetailedException(responseMessage.getFaultString());
                    
    
            }    
            catch (Exception e)
            {
                ICloudStreamsLogger.listenerLogger.error("0504.0091",
                        "During listener invoke startup sequence error occurred: "+e.getLocalizedMessage());
             // The exception is rethrown unchanged after logging, so enable sees the original
             // cause.
             throw e;
            }
              finally { 
              // A failure while closing is only logged, so it does not replace an exception
              // already propagating from the try block.
              if (managedConnection != null)
                try {
              managedConnection.close();
              } catch (ResourceException resourceException) {
                  ICloudStreamsLogger.listenerLogger.error("0504.0091", "During listener invoke startup sequence error occurred while closing the connection: "
                          +managedConnection+" Details: "+resourceException.getLocalizedMessage());
              }        
          }
        }     
    }

    /**
     * Mirrors the startup sequence for the "stop" operations, without harvesting extensions, and
     * stops at the first failure or fault.
     */
    private void invokeShutdownSequence() throws DetailedException, IOException, Exception 
    {
        CloudStreamsListenerConnectionMetadataService listenerConnectionMetadataService =null;
        try {
         listenerConnectionMetadataService = new CloudStreamsListenerConnectionMetadataService(this);
        }
        catch (ConnectionMetadataException cme) {
            throw new DetailedException(cme.getLocalizedMessage());
        }
          
        for (InteractionType interaction : listenerConnectionMetadataService.getConnectionOperations("stop")) {
            
            
              IConnectionHandler handler=null;
              try {
                  handler = listenerConnectionMetadataService.createConnectionHandler(interaction.getType());
                  } catch(CloudStreamsConnectorException cce) {
                  throw new DetailedException(cce.getLocalizedMessage());  
              }
            CloudstreamManagedConnection managedConnection=null;
              try {
                  managedConnection=getManagedConnection();
                 
                  CloudStreamsMessage logoutRequest = prepareRequest(interaction, handler, listenerConnectionMetadataService,managedConnection);
                  CloudStreamsMessage responseMessage =
                         handler.execute(logoutRequest, managedConnection.getBackendConnection(),
                                         managedConnection.getFactory().getBackEndConnManager(),
                                         interaction);
                processResponse(responseMessage, interaction, handler,managedConnection);
                if (responseMessage.isFault()) throw new DetailedException(responseMessage.getFaultString());
                        
                  
              } catch (Exception e)
              {
               ICloudStreamsLogger.listenerLogger.error("0504.0091",
                       "During listener invokeshutdown sequence error occurred : "+e.getLocalizedMessage()); 
               throw e;
              }
          
                  
              finally {
                 if (managedConnection != null)
                     try {
                  managedConnection.close();
            } catch (ResourceException resourceException) {
                ICloudStreamsLogger.listenerLogger.error("0504.0091", "During listener invokeshutdown sequence error occurred while closing the connection: "
                        +managedConnection+" Details: "+resourceException.getLocalizedMessage());
            }
               }     
      }

    }

    private CloudStreamsMessage prepareRequest(InteractionType interaction, IConnectionHandler handler,
                                               ConnectionMetadataService listenerConnectionMetadataService, CloudstreamManagedConnection managedConnection) throws DetailedException, Exception{
        // The handler creates the request from the connector model. The connection configuration
        // is then looked up under the factory's node name, and the handler fills the request using
        // the "IN" mapping metadata of the interaction.
        CloudStreamsMessage request = handler.createRequest(listenerConnectionMetadataService.getConnectorModel(), interaction);
        // prepare the request
        CloudstreamManagedConnectionFactory _factory=managedConnection.getFactory();
        IConfigurationManager configMgr =_factory.getBackEndConnManager().getConfigManager();
        IConnectionConfiguration connCfg = configMgr.getConfigurationInstance(_factory.getNodeName());
        Set<MapType> inMappingSet = CloudstreamModelAccessor.getInteractionMappingMetadata(interaction, "IN");
        handler.prepare(managedConnection.getBackendConnection(),request, connCfg, inMappingSet, listenerConnectionMetadataService);
        return request;
    }

    private void processResponse(CloudStreamsMessage responseMessage, InteractionType operation, IConnectionHandler handler,
                                 CloudstreamManagedConnection managedConnection) throws DetailedException, Exception {
        // get the mapping metadata for OUT
        // process the response
        CloudstreamManagedConnectionFactory _factory=managedConnection.getFactory();
        // Response mapping uses the connection metadata service of the connection factory, not the
        // listener's service used for the request, together with the "OUT" mapping metadata.
        CloudStreamsConnectionMetadataService connectionMetadataService = _factory.getConnectionMetadataService();
        
        Set<MapType> interactionMappingMetadata = CloudstreamModelAccessor.getInteractionMappingMetadata(operation, "OUT");
        IConfigurationManager configMgr =_factory.getBackEndConnManager().getConfigManager();
        IConnectionConfiguration connCfg = configMgr.getConfigurationInstance(_factory.getNodeName());
        handler.processResponse(responseMessage,managedConnection.getBackendConnection(), connCfg, interactionMappingMetadata, operation,connectionMetadataService);
    }
    
    /**
     * Resolves the listener's default connection node and requires it to be enabled. With lazy
     * asset loading on, a connection in SUSPEND state with no managed connection factory yet is
     * enabled and activated here.
     */
    private CloudstreamConnectionDataNode getListenerConnectionNode() throws DetailedException
    {
        String connectionName = this.listenerNodeModel.getDefaultConnectionName();
        CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionName);
      // A disabled connection stops the listener's start or stop sequence with a localized
      // DetailedException naming the connection.
      if (!connectionDataNode.isConnectionEnabled())
      {
      throw new DetailedException( ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0503.0142", new String[] { connectionName }).getMessage());
      }
      
      //support for lazy creation of connection
      if(PGAxisOperationClient.isLazyAssetLoadingEnabled()) { 
        
        // Both conditions must hold: a suspended connection that already has a factory is used as
        // it is.
        if(connectionDataNode.getRuntimeState().state==ConnectionRuntimeState.State.SUSPEND &&  Objects.isNull(connectionDataNode.getManagedConnectionFactory()) )
        {
          ICloudStreamsLogger.connectionLogger.debug("0502.0229", new String[]{"While enabling listener "+this.getNodeName()+" found following connection "+connectionName+" to be in SUSPEND state so enabling the connection"});
          try {
             connectionDataNode.enable();
             connectionDataNode.activateConnection(CloudstreamConnectionDataNode.CONNECTION_TRANSITIONING_TO_ENABLED);
          }
          catch(
         DetailedException e)
          { 
            // When the lazy enable fails, the connection is disabled with false as its argument, a
            // failure of that disable is only logged, and the original DetailedException is
            // rethrown.
            if (Objects.nonNull(connectionDataNode))
            {
              try {
                connectionDataNode.disable(false);
              }
              catch (ResourceException resourceException) {
                  ICloudStreamsLogger.listenerLogger.error("0504.0091", "error occurred while disabling the connection data node: "+connectionDataNode+
                          " Details: "+resourceException.getLocalizedMessage(),e);
              }
            }
            //  log
      ICloudStreamsLogger.LISTENER_LOG_RES.logger().warn("9999.9999", e.getMessage(),e); //$NON-NLS-1$
          throw e;
      }
     }
      }
      return connectionDataNode;
    }
    
    /**
     * Opens a fresh managed connection on each call; the start and stop sequences close every
     * connection they open in their finally blocks.
     */
    private CloudstreamManagedConnection getManagedConnection() throws Exception 
    {
      CloudstreamConnectionDataNode connectionDataNode=null; 
      CloudstreamManagedConnection managedConnection=null;
        
      
      try {
         connectionDataNode= getListenerConnectionNode();
        } catch(DetailedException e)
      {
          ICloudStreamsLogger.LISTENER_LOG_RES.logger().warn("9999.9999", e.getMessage(),e); //$NON-NLS-1$
          throw e;
      }
      
      try {
        
        // The factory is cast to CloudstreamManagedConnectionFactory, and getConnection receives
        // null as its first argument and the connection node as its second.
        managedConnection=((CloudstreamManagedConnectionFactory)connectionDataNode.getManagedConnectionFactory()).getConnection(null,connectionDataNode);
      } 
      catch (ResourceException e) 
      {
          ICloudStreamsLogger.LISTENER_LOG_RES.logger().warn("9999.9999", e.getMessage(),e); //$NON-NLS-1$
          throw e;
      }
      return managedConnection;
    }
    
    /**
     * A concurrent map, because the startup sequence writes extension instances here and the
     * subscriber receives the same map through processExtensions.
     */
    private Map<String, ClientSession.Extension> extIdInstanceMap = new ConcurrentHashMap<>();

    public Map<String, ClientSession.Extension> getExtIdInstanceMap() {
        return extIdInstanceMap;
    }

    /**
     * Replaces the whole map, so extensions gathered into the previous map are no longer visible
     * through this node.
     */
    public void setExtIdInstanceMap(Map<String, ClientSession.Extension> extIdInstanceMap) {
        this.extIdInstanceMap = extIdInstanceMap;
    }
    
    /**
     * Passed to the subscriber by reference in enable.
     */
    private IDataMap runtTimeVarMap= new IDataMap();

    public IDataMap getRuntTimeVarMap() {
        return runtTimeVarMap;
    }

    public void setRuntTimeVarMap(IDataMap addInputMap) {
        this.runtTimeVarMap = addInputMap;
    }
    
    public ListenerRuntimeState getRuntimeState() {
        return runtimeState;
    }

    /**
     * Plain field assignment with no synchronization; the transition methods below call it with
     * either a new state object or the current one.
     */
    public void setRuntimeState(ListenerRuntimeState rt_state) {
        this.runtimeState = rt_state;
    }
        
    /**
     * ACTIVE becomes a new SUSPEND state whose only detail is this message, so earlier details are
     * dropped. DISABLED stays as it is and only a warning is logged. Any other state, such as
     * SUSPEND, keeps its object and gets the message appended as a further timestamped detail.
     */
    public void suspendListener(String message) {
    	if(runtimeState.getState()==ListenerRuntimeState.State.ACTIVE) {
    		ICloudStreamsLogger.streamingLogger.error("0103.0054", "Transitioning runtime state of listener: "+this.getNSName()+" from "+runtimeState.getState().toString()+"  to SUSPEND due to "+message);
    		ListenerRuntimeState suspendRuntimeState=new ListenerRuntimeState(ListenerRuntimeState.State.SUSPEND);
    		suspendRuntimeState.addState(ZonedDateTime.now(), null, message);
    		setRuntimeState(suspendRuntimeState);
    	}
    	else if(runtimeState.getState()==ListenerRuntimeState.State.DISABLED)
    	{
    	    ICloudStreamsLogger.streamingLogger.warn("0103.0054", "Cannot suspend a disabled listener: "+this.getNSName());
    	}
    	else
    	{
    		ICloudStreamsLogger.streamingLogger.trace("0103.0054", "Adding state detail "+message+" to existing runtime state "+ runtimeState.getState().toString()+" for listener with alias: "+this.getNSName());
    		runtimeState.addState(ZonedDateTime.now(), null, message);
    		setRuntimeState(runtimeState);        	
    	}        
    }
    
    public void activateListener(String message) {
    	// SUSPEND or DISABLED becomes a new ACTIVE state holding only this message; an already
    	// ACTIVE state keeps its object and gets the message appended as a timestamped detail.
    	if(runtimeState.getState()==ListenerRuntimeState.State.SUSPEND ||  runtimeState.getState()==ListenerRuntimeState.State.DISABLED)
    	{
    		ListenerRuntimeState activeRuntimeState=new ListenerRuntimeState(ListenerRuntimeState.State.ACTIVE);
    		ICloudStreamsLogger.streamingLogger.trace("0103.0054", "Transitioning runtime state of listener: "+this.getNSName()+" from "+runtimeState.getState().toString()+" to ACTIVE due to "+message);
    		activeRuntimeState.addState(ZonedDateTime.now(), null, message);
    		setRuntimeState(activeRuntimeState);        	
    	}
    	else
    	{
    		ICloudStreamsLogger.streamingLogger.info("0103.0054", "Adding state detail "+message+" to existing runtime state for listener with alias: "+this.getNSName());
    		runtimeState.addState(ZonedDateTime.now(), null, message);
    		setRuntimeState(runtimeState);        	
    	}     
    }
   
}
