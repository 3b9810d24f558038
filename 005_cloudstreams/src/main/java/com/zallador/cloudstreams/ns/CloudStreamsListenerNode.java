/*
 * Represents a CloudStreams streaming listener as a namespace node whose settings all live in a
 * ListenerNodeModel, with most accessors delegating to it. The node is serialized by stamping a
 * version onto the model's IData. It is rebuilt by loading IData into the model and then resolving
 * the event document node from the current server namespace. enable and disable drive a
 * CloudStreamsListenerNodeSubscriber for the node looked up by alias, then persist the enabled
 * flag through ListenerNodeUtil.saveNode. register and unregister add or remove the node in the
 * CloudStreamsListenerNodeManager cache.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.ListenerLogAction;
import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.ListenerServiceAction;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class CloudStreamsListenerNode extends CloudstreamNSNode
{

    /**
     * Written into every serialized property set by nodePropertiesToIData, so stored nodes carry
     * format version 1.
     */
    public static final String VERSION_KEY = "connectionNodeVersion";
    public static final int VERSION_VALUE = 1;
    public static final String LISTENER_NODE_TYPE_NAME = "CloudStreamsListener";
    private static final String NS_SUBTYPE_SOAP = "Streaming";
    /**
     * The one type shared by both constructors and returned by getIRTNodeType.
     */
    public static final NSType LISTENER_NODE_TYPE =
        NSType.create(LISTENER_NODE_TYPE_NAME, NS_SUBTYPE_SOAP);
    /**
     * Captured once from the NS name at construction and used only in register and unregister log
     * messages; getNodeName instead reads the current name on each call.
     */
    private String nodeName;
    public static final String CREDENTIALS_PASSWORD_KEY = ".cr.password";
    public static final String PASSMAN_KEY_PREFIX = "com.zallador.cloudstream.";

    /**
     * Holds all listener state; both constructors create it, so the delegating accessors below can
     * use it right away.
     */
    protected ListenerNodeModel listenerNodeModel;

    /**
     * Starts with an empty model, for nodes whose properties are loaded afterwards from stored
     * values.
     */
    public CloudStreamsListenerNode(Namespace ns, NSPackage pkg, NSName name)
    {
        super(ns, pkg, name, LISTENER_NODE_TYPE);
        nodeName = this.getNSName().toString();
        listenerNodeModel = new ListenerNodeModel();
    }

    /**
     * Used when a listener is first created. It seeds the model from the chosen connection's
     * provider and connector ID, the connection alias and the connection type; the factory passes
     * the listener name as serviceName.
     */
    CloudStreamsListenerNode(Namespace ns,
                             NSPackage pkg,
                             NSName name,
                             String providerName, String connectorID,
                             String defaultConnectionName, String serviceName, String connectionType)
    {
        super(ns, pkg, name, LISTENER_NODE_TYPE);
        nodeName = this.getNSName().toString();
        listenerNodeModel = ListenerNodeModel.create(providerName, connectorID,defaultConnectionName,
                serviceName, connectionType);
    }
    public String getNodeName(){
        return this.getNSName().toString();
    }
    public NSType getIRTNodeType(){
        return LISTENER_NODE_TYPE;
    }
    public ListenerNodeModel getListenerNodeModel()
    {
        return listenerNodeModel;
    }

    public String getConnectorID(){
        return listenerNodeModel.getConnectorID();
    }
    public String getListenerName()
    {
        return listenerNodeModel.getListenerName();
    }

    public String getProviderName()
    {
        return listenerNodeModel.getProviderName();
    }

    public String getConnectionType()
    {
        return listenerNodeModel.getConnectionType();
    }

    public String getConnectionName()
    {
        return listenerNodeModel.getDefaultConnectionName();
    }

    public IData getConnectionGroupProperties()
    {
        return listenerNodeModel.getConnectionGroupProperties();
    }

    public void setConnectionGroupProperties(IData connectionGroupProperties)
    {
        listenerNodeModel.setConnectionGroupProperties(connectionGroupProperties);
    }

    public void setSubscriberData(IData subscriberData){
        listenerNodeModel.setCloudStreamsSubscriberData(subscriberData);
    }

    public void setEventData(IData eventData){
        listenerNodeModel.setCloudStreamsActionData(eventData);
    }

    /**
     * The model keeps the flag as text, and setListenerEnabled writes "true" or "false", which
     * this reads back as a boolean.
     */
    public boolean isListenerEnabled()
    {
        return Boolean.valueOf(listenerNodeModel.isListenerEnabled());
    }

    public void setListenerEnabled(boolean listenerEnabled)
    {
        listenerNodeModel.setListenerEnabled(String.valueOf(listenerEnabled));
    }

    @Override
    protected IData nodePropertiesToIData()
    {
        // Adds the version entry to the model's IData before returning it, so the serialized form
        // includes connectionNodeVersion=1.
        IData listenerProperties = listenerNodeModel.getModelIData();
        IDataCursor listenerCursor = listenerProperties.getCursor();
        IDataUtil.put(listenerCursor, VERSION_KEY, VERSION_VALUE);
        listenerCursor.destroy();
        return listenerProperties;
    }

    @Override
    protected void setNodePropertiesFromIData(IData data)
    {
        initializeListenerNodeModel(data);
    }

    @Override
    public void setFromData(IData values){
        // Converts the IData to Values and sends it through setValues, so IData input takes the
        // same load path as Values input.
        this.setValues(CloudstreamNodeUtils.iDataToValues(values));
    }

    public void setNodeValues(Values v){
        IDataCursor cursor = v.getCursor();
        // The listener properties are expected nested under cloudNodeProperties rather than at the
        // top level of the values.
        IData properties =
            IDataUtil.getIData(cursor, "cloudNodeProperties");
        initializeListenerNodeModel(properties);
        cursor.destroy();
    }

    /**
     * Uses the node registered under the alias for the subscriber, but records and saves the
     * enabled flag on this node. Any failure leaves this node saved as disabled and is rethrown
     * wrapped in DetailedException.
     */
    protected void enable(String listenerAlias) throws DetailedException
    {
        try
        {
            CloudStreamsListenerNode listenerNode = CloudStreamsListenerNodeManager.getManager().getListenerNode(
                listenerAlias);
            String subscriberName = listenerNode.getListenerNodeModel().getSubscriberName();
            // A listener without a subscriber name cannot be enabled; the exception is caught
            // below, which forces the saved state to disabled.
            if (StringUtil.isNullEmptyOrBlankString(subscriberName))
            {
                String msg = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0039", new Object[]{subscriberName}).getMessage();
                throw new DetailedException(msg);
            }
            CloudStreamsListenerNodeSubscriber
                listenerNodeSubscriber = new CloudStreamsListenerNodeSubscriber(listenerNode);
            listenerNodeSubscriber.enable();
            // The flag is set and saved only after the subscriber's enable call returns, so a
            // failure there never persists an enabled state.
            setListenerEnabled(true);
            ListenerNodeUtil.saveNode(this);
        }
        catch (Exception e)
        {
            setListenerEnabled(false);
            ListenerNodeUtil.saveNode(this);
            throw new DetailedException(e);
        }

    }

    /**
     * Mirror of enable: on any failure this node is saved as enabled again and the cause is
     * rethrown wrapped, so a failed disable leaves the stored flag at true.
     */
    protected void disable(String listenerAlias) throws DetailedException
    {
        try
        {
            CloudStreamsListenerNode listenerNode = CloudStreamsListenerNodeManager.getManager().getListenerNode(
                listenerAlias);
            CloudStreamsListenerNodeSubscriber listenerNodeSubscriber =
                new CloudStreamsListenerNodeSubscriber(listenerNode);
            listenerNodeSubscriber.disable();
            setListenerEnabled(false);
            ListenerNodeUtil.saveNode(this);
        }
        catch (Exception e)
        {
            setListenerEnabled(true);
            ListenerNodeUtil.saveNode(this);
            throw new DetailedException(e);
        }

    }

    /**
     * Returns an empty list unless both the service action name and the log level are blank. In
     * that case it returns one message localized for the current invocation and also logs the
     * warning.
     */
    public List<String> handleWarning() throws DetailedException
    {
        List<String> warning = new ArrayList<String>();
        ListenerServiceAction serviceActionData = getListenerNodeModel().getListenerServiceAction();

        ListenerLogAction logActionData =  getListenerNodeModel().getListenerLogAction();

        if(StringUtil.isNullEmptyOrBlankString(serviceActionData.getName()) && StringUtil.isNullEmptyOrBlankString(logActionData.getLevel())){
            String msg = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage ( "0504.0044", new String[]{getNodeName()} ).getMessage ( InvokeState.getCurrentLocale () );
            warning.add ( msg );
            ICloudStreamsLogger.listenerLogger.warn ( "0504.0044" , new String[]{getNodeName()});
        }
        return warning;
    }

    /**
     * Caching failures are caught, recorded on the node with setError, logged, and reported by
     * returning false rather than throwing.
     */
    public boolean register()
    {
        ICloudStreamsLogger.listenerLogger.trace("0504.0006", nodeName==null?"<???>":nodeName );

        boolean success = true;
        try
        {
            CloudStreamsListenerNodeManager.getManager().cacheNode(this);
        }
        catch (Throwable t)
        {
            success = false;
            setError(t);
            ServerAPI.logError(t);
            ICloudStreamsLogger.listenerLogger.error("0504.0008", nodeName==null?"<???>":nodeName, t );
        }

        return success;
    }

    /**
     * Always returns true; a failure to uncache is only recorded with setError and logged.
     */
    public boolean unregister()
    {
        ICloudStreamsLogger.listenerLogger.trace("0504.0009", nodeName==null?"<???>":nodeName );

        try
        {
            CloudStreamsListenerNodeManager.getManager().uncacheNode(this);
        }
        catch (Throwable t)
        {
            setError(t);
            ICloudStreamsLogger.listenerLogger.error("0504.0010", nodeName==null?"<???>":nodeName );
        }

        return true;
    }

    /**
     * Dependencies are, in order, the default connection and the event document namespace, plus
     * the service action when its name is non-empty. For example, a listener with a configured
     * service yields three references.
     */
    public NSReference[] getDependencies()
    {
        List<NSReference> dependencyList = new ArrayList<NSReference>();
        dependencyList.add(new NSReference(
            NSName.create(listenerNodeModel.getDefaultConnectionName()), ""));
        dependencyList.add(new NSReference(
            NSName.create(listenerNodeModel.getEventNamespace()), ""));
        ListenerServiceAction listenerServiceAction = listenerNodeModel.getListenerServiceAction();
        if (listenerServiceAction != null && listenerServiceAction.getName() != null
            && !listenerServiceAction.getName().isEmpty() ) {
            dependencyList.add(new NSReference(
                NSName.create(listenerServiceAction.getName()), ""));
        }

        return dependencyList.toArray(new NSReference[0]);
    }

    /**
     * Replaces the model's properties before resolving the event document node, because the
     * namespace name for the lookup comes from the newly loaded data.
     */
    private void initializeListenerNodeModel(IData properties)
    {
        this.listenerNodeModel.setModelIData(properties);
        NSNode namespaceNode = getEventDocRefNode(listenerNodeModel.getEventNamespace());
        listenerNodeModel.initializeEventDocRef(namespaceNode);
    }

    /**
     * Resolves against the server's current namespace, not the Namespace passed to the
     * constructor.
     */
    public NSNode getEventDocRefNode(String eventNamespace){
        com.wm.app.b2b.server.ns.Namespace serverNS = com.wm.app.b2b.server.ns.Namespace.current();
        return serverNS.getNode(eventNamespace);
    }

}
