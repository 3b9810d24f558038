package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.config.ConnectorConfiguration;
import com.zallador.cloudstreams.ns.filter.Filter;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.util.CloudStreamUtil;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class manages the {@link CloudstreamServiceNode}
 *
 */
public final class CloudstreamServiceManager
{
    /**
     * Created on the first getInstance call; null until then.
     */
    private static CloudstreamServiceManager instance = null;

    public static String DEFAULT_SOAP_VS_NAME = null;

    public static String DEFAULT_REST_VS_NAME = null;

    /**
     * Keyed by the node's NS name string, so caching a second node with the same name replaces the
     * first. The concurrent map lets callers read and iterate while nodes are cached or uncached.
     */
    protected ConcurrentHashMap<String, CloudstreamServiceNode> allCloudServices = new ConcurrentHashMap<String, CloudstreamServiceNode>();

    /**
     * Private constructor for Singleton class
     */
    private CloudstreamServiceManager()
    {
    }

    /**
     * Returns an instance of CloudstreamServiceManager
     * 
     * @return CloudstreamServiceManager instance
     */
    public static synchronized CloudstreamServiceManager getInstance()
    {
        // getInstance is synchronized, so two first callers cannot create two separate managers.
        if (instance == null)
            instance = new CloudstreamServiceManager();
        return instance;
    }

    /**
     * Add the {@link CloudstreamServiceNode} to the cached collection of all
     * CloudstreamService nodes available in the server.
     * <p>
     * The Collection of CloudstreamService Nodes is stored in the
     * {@link ConcurrentHashMap} maintained by the
     * CloudstreamServiceManager. Each CloudstreamService node is accessible
     * with the map by using the node name as the map key.
     * 
     * @param node the CloudstreamServiceNode instance representing the
     *            configuration data for a connector operation that should be
     *            added to cached collection.
     */
    void cacheNode(CloudstreamServiceNode node)
    {
        // Uses the same key form as uncacheNode, so a node can be removed with the name it was
        // cached under.
        String name = node.getNSName().toString();
        // access is by name (a String)
        allCloudServices.put(name, node);
    }

    /**
     * Removes the {@link CloudstreamServiceNode} instance from the cached
     * collection of all CloudstreamService nodes available in the server.
     * 
     * @param node the CloudstreamServiceNode instance to be removed from the
     *            cached collection
     */
    void uncacheNode(CloudstreamServiceNode node)
    {
        String name = node.getNSName().toString();
        // Removing a name that is not cached does nothing.
        allCloudServices.remove(name);
    }


    /**
     * Retrieves the node names of all CloudstreamService nodes available in the
     * server.
     * 
     * @return String array of NS Names of CloudstreamService nodes created in
     *         the server
     */
    public String[] getCloudstreamServiceNames()
    {
        return allCloudServices.keySet().toArray(new String[allCloudServices.size()]);
    }

    /**
     * Returns the specified CloudstreamService node
     * 
     * @param name is the node name of the CloudstreamService node.
     * 
     * @return the CloudstreamServiceNode instance corresponding to the node
     *         name
     */
    public CloudstreamServiceNode getCloudstreamServiceNode(String name)
    {
        // Returns null when no node is cached under this name.
        return allCloudServices.get(name);
    }

    /**
     * Creates the CloudstreamService node in the namespace of a package
     * 
     * @param pipeline is the IData object input parameter containing
     *            CloudstreamService node properties such as connector
     *            connection, connector operation, input/output recordDef for
     *            creating the CloudstreamService node
     * 
     */
    public static void createCloudstreamService(IData pipeline) throws DetailedServiceException
    {
        // Declared outside the try so the catch block can log the name; it is still null there if
        // reading cloudServiceName fails.
        String nodeName = null;
        IDataCursor cursor = pipeline.getCursor();
        try
        {
            nodeName = CloudStreamUtil.getRequiredInputParamAsString(cursor, "cloudServiceName");
            String packageName = CloudStreamUtil.getRequiredInputParamAsString(cursor, "packageName");
            String connectionAlias = CloudStreamUtil.getRequiredInputParamAsString(cursor, "connectionAlias");
            String serviceName = CloudStreamUtil.getRequiredInputParamAsString(cursor, "serviceName");
            String interactionName = IDataUtil.getString(cursor, "interactionName");
            String virtualServiceName = IDataUtil.getString(cursor, "virtualServiceName");
            String connectorID = "";
            String providerName = "";
            // "$connectionAlias" stands for an alias given at run time. No connection node is
            // looked up: connectorID and providerName come from the pipeline, and both must be
            // non-empty.
            if ("$connectionAlias".equals(connectionAlias))
            {
                connectorID = ValuesEmulator.getString(pipeline, "connectorID");
                if (connectorID == null || "".equals(connectorID))
                {
                    DetailedException de = new DetailedException(
                            ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0513").getMessage());
                    throw de;
                }
                providerName = ValuesEmulator.getString(pipeline, "providerName");
                if (providerName == null || "".equals(providerName))
                {
                    DetailedException de = new DetailedException(
                            ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0514").getMessage());
                    throw de;
                }
            }

            // Without an explicit virtual service, the connector's default is used. The connector
            // is resolved through the connection node or, for "$connectionAlias", through the
            // pipeline's connectorID.
            if (virtualServiceName == null || virtualServiceName.isEmpty())
            {
                ConnectorResourceType connectorResourceType = getConnectorResourceType(connectionAlias, pipeline);
                ConnectorConfiguration connectorConfiguration = connectorResourceType.getConfigurationManager()
                        .getConnectorConfiguration();
                virtualServiceName = connectorConfiguration.getDefaultVirtualService();
            }
            // Both record definitions are optional; a missing one becomes an empty NSRecord below.
            IData inputRecordDef = IDataUtil.getIData(cursor, "inputRecordDef");
            IData outputRecordDef = IDataUtil.getIData(cursor, "outputRecordDef");

            // The target package must already be known to the PackageManager.
            com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);
            if (pkg == null)
            {
                throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
                        .newMessage("0503.0105", new String[] { packageName }).getMessage());
            }

            // validateName returns an error text for an invalid name and null for a valid one.
            // NSName.create below relies on this check having passed.
            String error = NSName.validateName(nodeName);
            if (error != null)
            {
                throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
                        .newMessage("0503.0104", new String[] { nodeName }).getMessage());
            }

            NSName nodeNSName = NSName.create(nodeName);
            CloudstreamConnectionDataNode connectionNode = null;

            NSRecord inputRecord;
            if (inputRecordDef == null)
            {
                inputRecord = new NSRecord(Namespace.current());
            }
            else
            {
                inputRecord = NSRecord.createRecord(Namespace.current(), inputRecordDef);
            }

            NSRecord outputRecord;
            if (outputRecordDef == null)
            {
                outputRecord = new NSRecord(Namespace.current());
            }
            else
            {
                outputRecord = NSRecord.createRecord(Namespace.current(), outputRecordDef);
            }

            // The two branches call different factory overloads. Only the second needs an existing
            // connection node for the alias.
            if ("$connectionAlias".equals(connectionAlias))
            {
                CloudstreamServiceFactory.createCloudstreamService(pkg, nodeNSName, interactionName, serviceName,
                        virtualServiceName, inputRecord, outputRecord, true, connectionAlias, connectorID,
                        providerName);
            }
            else
            {
                connectionNode = CloudstreamConnectionDataNodeManager
                        .getConnectionDataNode(connectionAlias);
                if (connectionNode == null)
                {
                    throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
                            "0100.0014", new String[] { connectionAlias, "" }).getMessage());
                }
                CloudstreamServiceFactory.createCloudstreamService(pkg, nodeNSName, connectionNode, interactionName,
                        serviceName, virtualServiceName, inputRecord, outputRecord, true);
            }
            // The lock is taken only after creation succeeds. Any earlier failure leaves no lock.
            NSLockManager.lockNode(nodeName);
        }
        catch (Throwable t)
        {
            // Every failure, including the DetailedServiceExceptions thrown above, is logged and
            // then rethrown as a new DetailedServiceException. Only the message is kept.
            ServerAPI.logError(t);
            ICloudStreamsLogger.cloudServiceLogger.error("0503.0106", new String[] { nodeName,
                    t.getLocalizedMessage() }, t);
            throw new DetailedServiceException(t.getLocalizedMessage());
        }
        finally
        {
            // The cursor is released whether creation succeeds or fails.
            cursor.destroy();
        }
    }

    /**
     * Returns the full names of the CloudstreamService nodes accepted by all
     * of the given filters, or of all nodes if no filter is given.
     */
    public String[] getCloudStreamServices(Collection<Filter<CloudstreamServiceNode>> filters)
    {
        Collection<CloudstreamServiceNode> servicesList = new ArrayList<CloudstreamServiceNode>();

        // A null or empty filter collection selects every cached node.
        if (filters == null || filters.isEmpty())
        {
            servicesList = new ArrayList<CloudstreamServiceNode>(allCloudServices.values());
        }
        else
        {
            for (CloudstreamServiceNode node : allCloudServices.values())
            {
                boolean match = true;
                // A node is kept only if every filter accepts it. The first rejection stops
                // checking that node.
                for (Filter<CloudstreamServiceNode> handler : filters)
                {
                    if (!handler.accept(node))
                    {
                        match = false;
                        break;
                    }
                }
                if (match)
                {
                    servicesList.add(node);
                }
            }
        }

        String[] nsNames = new String[servicesList.size()];

        int i = 0;
        for (CloudstreamServiceNode node : servicesList)
        {
            // Full names are returned, in the map's iteration order, which is not sorted.
            nsNames[i] = node.getNSName().getFullName();
            i++;
        }
        return nsNames;
    }

    /**
     * Gets the ConnectorResourceType of the connector used by the connection alias.
     * If connection alias is <em>$connectionAlias</em> then get the connector ID
     * from the idata pipeline passed.
     *  
     * @param connectionAlias current connector alias.
     * @param pipeline current pipeline
     * @return the ConnectorResourceType of the connector.
     * @throws DetailedException empty connector value is passed via connection alias
     *                           or pipeline input, or the connector is not found.
     */
    private static ConnectorResourceType getConnectorResourceType(
            String connectionAlias, IData pipeline) throws DetailedException 
            {
        String connectorID = "";
        // Same rule as in createCloudstreamService: for "$connectionAlias" the connector ID comes
        // from the pipeline, otherwise from the connection node.
        if ("$connectionAlias".equals(connectionAlias))
        {
            connectorID = ValuesEmulator.getString(pipeline, "connectorID");
        }
        else
        {
            CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager
                    .getConnectionDataNode(connectionAlias);
            if (connectionDataNode == null)
            {
                throw new DetailedException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
                        "0100.0014", new String[] { connectionAlias, "" }).getMessage());
            }
            connectorID = connectionDataNode.getConnectorID();
        }
        // A null or empty connector ID fails with message 0503.0513.
        if (connectorID == null || "".equals(connectorID))
        {
            DetailedException de = new DetailedException(
                    ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0513").getMessage());
            throw de;
        }

        ConnectorResourceType connectorResourceType = CloudStreamsProviderManager
                .getInstance().getConnectorResourceType(connectorID); 

        // An ID unknown to the provider manager fails with message 0503.0439, which names the ID.
        if (connectorResourceType == null)
        {
            DetailedException de = new DetailedException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0439", new String[]{connectorID}).getMessage());
            throw de;
        }
        return connectorResourceType;
    }

}
