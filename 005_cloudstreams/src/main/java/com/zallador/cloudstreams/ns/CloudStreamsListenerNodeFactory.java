/*
 * Creates, loads and edits CloudStreams listener nodes for the server namespace. createFromNodeDef
 * rebuilds a stored node. createListener validates service input, seeds a new disabled node with
 * default connection properties from the connection metadata, writes it to the package store,
 * registers it in the namespace and caches it. extractConnectionPropertiesFromGUI turns prefixed
 * form fields into a property IData, and updateNode stores such properties on a listener that is
 * not enabled. Display name and info are returned as keys derived from the node type name.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsListenerConnectionMetadataService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ns.NSPluginNodeFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

import java.util.Locale;
import java.util.StringTokenizer;

public class CloudStreamsListenerNodeFactory implements NSPluginNodeFactory
{
    /**
     * Derives the display keys up front, so they are set before any getDisplayName or
     * getDisplayInfo call.
     */
    public CloudStreamsListenerNodeFactory()
    {
        initListenerKeys();
    }

    /**
     * Loads a stored node definition, reapplies name and package, and caches the node; any failure
     * is logged and reported as null instead of being thrown.
     */
    public NSNode createFromNodeDef(com.wm.app.b2b.server.Package pkg, NSName name, Values data)
    {
        try
        {
            CloudStreamsListenerNode listenerNode = new CloudStreamsListenerNode(Namespace.current(), pkg, name);
            listenerNode.setValues(data);
            listenerNode.setNSName(name);
            listenerNode.setPackage(pkg);
            CloudStreamsListenerNodeManager.getManager().cacheNode(listenerNode);
            return listenerNode;
        }
        catch (Throwable t)
        {
            ICloudStreamsLogger.listenerLogger.error("0504.0014", ( new Object[] {(name == null ? "<???>" : name.getFullName())}) );
            return null;
        }
    }

    /**
     * Requires packageName, listenerAlias, connectionAlias, listenerName and
     * listenerConnectionType. Every failure, including a duplicate alias raised as
     * DetailedException, is logged and rethrown as DetailedServiceException, and the cursor is
     * destroyed in all cases.
     */
    public static void createListener(IData p) throws DetailedServiceException
    {
        IDataCursor pC = p.getCursor();
        Locale locale = InvokeState.getCurrentLocale();
        // Declared outside the try so the catch block can name the alias in its log entry; it is
        // still null if the failure happens before it is read.
        String listenerAlias = null;
        try
        {
            String packageName = IDataUtil.getString(pC, "packageName");
            ListenerNodeUtil.checkForNullOrEmpty(packageName, "packageName", locale);

            listenerAlias = IDataUtil.getString(pC, "listenerAlias");
            ListenerNodeUtil.checkForNullOrEmpty(listenerAlias, "listenerAlias", locale);
            final String connectionName = IDataUtil.getString(pC, "connectionAlias");
            ListenerNodeUtil.checkForNullOrEmpty(connectionName, "connectionAlias", locale);
            final String listenerName = IDataUtil.getString(pC, "listenerName");
            ListenerNodeUtil.checkForNullOrEmpty(listenerName, "listenerName", locale);
            final String listenerConnectionType = IDataUtil.getString(pC, "listenerConnectionType");
            ListenerNodeUtil.checkForNullOrEmpty(listenerConnectionType, "listenerConnectionType", locale);

            com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);
            if (pkg == null)
            {
                String msg = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0003", new String[]
                {packageName}).getMessage();
                throw new DetailedServiceException(msg);
            }

            String error = NSName.validateName(listenerAlias);
            // Besides being a valid NS name, the alias must contain a colon: folder:listener
            // passes, while listener alone is rejected.
            if ((error != null) || (listenerAlias.indexOf(":") < 0))
            {
                String msg = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0004", new String[]
                {listenerAlias}).getMessage();
                throw new DetailedServiceException(msg);
            }

            NSName listenerNSName = NSName.create(listenerAlias);
            // Refuses to create a node whose name already exists in the package.
            if (ListenerNodeUtil.nodeExists(pkg, listenerNSName))
            {
                String msg = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0005", new String[]
                        {listenerAlias}).getMessage();
                throw new DetailedException(msg);
            }
            CloudstreamConnectionDataNode connectionDataNode =
                CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionName);
            if (connectionDataNode == null)
            {
                String msg =
                    ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0502.0014",
                                                                              new String[]{connectionName, ""})
                        .getMessage();
                throw new DetailedServiceException(msg);
            }

            // Provider and connector ID are taken from the chosen connection, so the listener is
            // built for that connection's connector.
            String connectorID = connectionDataNode.getConnectorID();
            String providerName = connectionDataNode.getProviderName();

            CloudStreamsListenerNode node =
                new CloudStreamsListenerNode(Namespace.current(), pkg, listenerNSName, providerName,
                                             connectorID, connectionName, listenerName, listenerConnectionType);

            IData listenerConnectionGroupProperties = IDataFactory.create();

            CloudStreamsListenerConnectionMetadataService connectionMetadataService =
                new CloudStreamsListenerConnectionMetadataService(providerName, connectorID, listenerName, listenerConnectionType);

            // Each metadata group holds a fields array, and every field maps its propertyKey to
            // its defaultValue, so a new listener starts with default settings.
            for (IData groupIData : connectionMetadataService.getConnectionGroupProperties(true, false))
            {
                IData[] fields = (IData[])(IData[])ValuesEmulator.get(groupIData, "fields");
                for (IData fieldIData : fields)
                {
                    ValuesEmulator.put(listenerConnectionGroupProperties, ValuesEmulator.getString(
                            fieldIData, "propertyKey"), ValuesEmulator.getString(fieldIData,
                                                                                 "defaultValue"));
                }

            }

            node.setConnectionGroupProperties(listenerConnectionGroupProperties);
            //Create Listener node as Disabled
            node.setListenerEnabled(false);

            // Persists to node.ndf first, then publishes the node to the namespace and the cache;
            // if the write throws, the later steps are skipped.
            pkg.getStore().addToNode(listenerNSName, "node.ndf", node.getValues());
            Namespace.current().putNode(node, pkg);
            CloudStreamsListenerNodeManager.getManager().cacheNode(node);
        }
        catch (Throwable t)
        {
            ServerAPI.logError(t);
            ICloudStreamsLogger.listenerLogger.error("0504.0011", new Object[]{listenerAlias, t});
            throw new DetailedServiceException(t);
        }
        finally
        {
            ICloudStreamsLogger.listenerLogger.debug("0504.0002");
            pC.destroy();
        }
    }

    /**
     * Prefix that marks pipeline fields carrying listener connection properties.
     */
    private static final String CONNECTION_PROP = "CPROP";

    /**
     * Collects every pipeline field whose key starts with CPROP and stores the collection back in
     * the pipeline as connectionGroupProperties.
     */
    public static void extractConnectionPropertiesFromGUI(IData pipeline) throws ConnectionMetadataException
    {
        IDataCursor pipelineCursor = pipeline.getCursor();

        IData connectionGroupProperties = IDataFactory.create();

        while (pipelineCursor.next())
        {
            String fullFieldName = pipelineCursor.getKey();

            String propertyValue = ValuesEmulator.getString(pipeline, fullFieldName);

            String propertyKey = null;

            if (fullFieldName.startsWith(CONNECTION_PROP))
            {
                // Keeps only the last $-separated token, so CPROP$group$timeout becomes the key
                // timeout, and a key with no $ is kept whole.
                StringTokenizer tokenizer = new StringTokenizer(fullFieldName, "$", false);
                while (tokenizer.hasMoreTokens())
                {
                    propertyKey = tokenizer.nextToken();
                }
                ValuesEmulator.put(connectionGroupProperties, propertyKey, propertyValue);
            }
        }
        pipelineCursor.destroy();
        // Added after the scan has finished, so the new entry is never visited by the cursor.
        ValuesEmulator.put(pipeline, "connectionGroupProperties", connectionGroupProperties);
    }

    /**
     * Locks the cached node, so updates that synchronize on the same node run one at a time, and
     * refuses changes while the listener is enabled. The group properties are replaced whole, then
     * saved.
     */
    public static void updateNode(String listenerAlias,
                                  IData listenerConnGroupProperties) throws DetailedException
    {
        CloudStreamsListenerNode ln =
            CloudStreamsListenerNodeManager.getManager().getListenerNode(listenerAlias);

        synchronized (ln)
        {
            if (ln.isListenerEnabled())
            {
                String msg = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0024", new String[]
                        {listenerAlias}).getMessage(InvokeState.getCurrentLocale());
                throw new DetailedException(msg);
            }

            ln.setConnectionGroupProperties(listenerConnGroupProperties);

            ListenerNodeUtil.saveNode(ln);
        }
    }

    /**
     * Same lock and enabled check as the two-argument form, but this one also replaces the default
     * connection alias, subscriber data and event data before a single save.
     */
    public static void updateNode(String listenerAlias,
        String connectionAlias,
        String enabled, IData listenerConnGroupProperties, IData subscriberData, IData eventdata)
        throws DetailedException
    {
        CloudStreamsListenerNode ln =
            CloudStreamsListenerNodeManager.getManager().getListenerNode(listenerAlias);

        synchronized (ln)
        {
            if (ln.isListenerEnabled())
            {
                String msg = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0024", new String[]
                        {listenerAlias}).getMessage(InvokeState.getCurrentLocale());
                throw new DetailedException(msg);
            }

            ln.getListenerNodeModel().setDefaultConnectionName(connectionAlias);
            ln.setConnectionGroupProperties(listenerConnGroupProperties);
            ln.setSubscriberData(subscriberData);
            ln.setEventData(eventdata);
            ListenerNodeUtil.saveNode(ln);
        }
    }

    /**
     * Reports the same type name that the listener node type is created with.
     */
    public String getNSType()
    {
        return CloudStreamsListenerNode.LISTENER_NODE_TYPE_NAME;
    }

    /**
     * Returns the resource key, not localized text; the locale argument is not used.
     */
    public String getDisplayName(Locale l)
    {
        return displayNameKey;
    }

    public String getDisplayInfo(Locale l)
    {
        return displayInfoKey;
    }

    private String displayNameKey;
    private String displayInfoKey;

    /**
     * Builds the keys from the type name, giving CloudStreamsListener.displayName and
     * CloudStreamsListener.displayInfo.
     */
    protected void initListenerKeys()
    {
        displayNameKey = getNSType() + ".displayName";
        displayInfoKey = getNSType() + ".displayInfo";
    }

}
