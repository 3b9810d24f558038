/*
 * Sorts a package's namespace nodes by kind into lists of service, connection, flow service and
 * listener nodes, and also keeps SOAP and REST service nodes in their own sub-lists. All sorting
 * happens in the constructor, which then records each list's size. The lists are never changed
 * afterwards, so the counts always match them. Getters hand out read-only views of the lists, and
 * the total counts each node at most once.
 */
package com.zallador.cloudstreams.common.model;

import com.zallador.cloudstreams.ns.CloudStreamsListenerNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.lang.ns.NSNode;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public final class PackageNodesInfo
{
    /**
     * Counts every CloudstreamServiceNode, including those also counted as SOAP or REST.
     */
    private final int serviceNodes;
    private final int soapServiceNodes;
    private final int restServiceNodes;
    private final int connectionNodes;
    private final int flowServiceNodes;
    private final int listenerNodes;

    private final List<CloudstreamServiceNode> serviceNodesList = new LinkedList<CloudstreamServiceNode>();
    private final List<CloudstreamSOAPServiceNode> soapServiceNodesList = new LinkedList<CloudstreamSOAPServiceNode>();
    private final List<CloudstreamRESTServiceNode> restServiceNodesList = new LinkedList<CloudstreamRESTServiceNode>();
    private final List<CloudstreamConnectionDataNode> connectionNodesList = new LinkedList<CloudstreamConnectionDataNode>();
    private final List<FlowSvcImpl> flowServiceNodesList = new LinkedList<FlowSvcImpl>();
    private final List<CloudStreamsListenerNode> listenerNodesList = new LinkedList<CloudStreamsListenerNode>();

    /**
     * A null or empty vector leaves every list empty and every count zero.
     */
    public PackageNodesInfo(Vector<NSNode> nodes)
    {
        if (nodes != null && !nodes.isEmpty())
        {
            for (int i = 0; i < nodes.size(); i++)
            {
                NSNode node = nodes.get(i);
                // The instanceof chain is ordered, so a node matching an earlier branch is not
                // tested against later ones and lands in exactly one top-level list. Nulls and
                // other node types match nothing and are dropped.
                if (node instanceof CloudstreamServiceNode)
                {
                    serviceNodesList.add((CloudstreamServiceNode) node);
                    // A SOAP or REST service node is added both here and to serviceNodesList, so
                    // the sub-lists are subsets of the service list, not separate groups.
                    if (node instanceof CloudstreamSOAPServiceNode)
                    {
                        soapServiceNodesList.add((CloudstreamSOAPServiceNode) node);
                    }
                    else if (node instanceof CloudstreamRESTServiceNode)
                    {
                        restServiceNodesList.add((CloudstreamRESTServiceNode) node);
                    }
                }
                else if (node instanceof CloudstreamConnectionDataNode)
                {
                    connectionNodesList.add((CloudstreamConnectionDataNode) node);
                }
                else if (node instanceof FlowSvcImpl)
                {
                    flowServiceNodesList.add((FlowSvcImpl) node);
                }
                else if (node instanceof CloudStreamsListenerNode)
                {
                    listenerNodesList.add((CloudStreamsListenerNode) node);
                }
            }
        }
        this.serviceNodes = serviceNodesList.size();
        this.soapServiceNodes = soapServiceNodesList.size();
        this.restServiceNodes = restServiceNodesList.size();
        this.connectionNodes = connectionNodesList.size();
        this.flowServiceNodes = flowServiceNodesList.size();
        this.listenerNodes = listenerNodesList.size();
    }

    /**
     * SOAP and REST counts are left out because those nodes are already in serviceNodes. For
     * example, 2 SOAP, 1 REST and 1 other service node plus 1 connection node give serviceNodes 4
     * and a total of 5, not 8.
     */
    public int getTotalNodeCount()
    {
        return serviceNodes + connectionNodes + flowServiceNodes + listenerNodes;
    }

    public int getServiceNodeCount()
    {
        return serviceNodes;
    }

    public int getSoapServiceNodeCount()
    {
        return soapServiceNodes;
    }

    public int getRestServiceNodeCount()
    {
        return restServiceNodes;
    }

    public int getConnectionNodeCount()
    {
        return connectionNodes;
    }

    public int getFlowServiceNodeCount()
    {
        return flowServiceNodes;
    }

    public int getListenerNodeCount()
    {
        return listenerNodes;
    }

    public List<CloudstreamServiceNode> getServiceNodes()
    {
        // The view wraps the internal list, which is filled only in the constructor, so callers
        // see fixed contents. Any attempt to modify it throws UnsupportedOperationException.
        return Collections.unmodifiableList(serviceNodesList);
    }

    public List<CloudstreamSOAPServiceNode> getSOAPServiceNodes()
    {
        return Collections.unmodifiableList(soapServiceNodesList);
    }

    public List<CloudstreamRESTServiceNode> getRESTServiceNodes()
    {
        return Collections.unmodifiableList(restServiceNodesList);
    }

    public List<CloudstreamConnectionDataNode> getConnectionNodes()
    {
        return Collections.unmodifiableList(connectionNodesList);
    }

    public List<FlowSvcImpl> getFlowServiceNodes()
    {
        return Collections.unmodifiableList(flowServiceNodesList);
    }

    public List<CloudStreamsListenerNode> getListenerNodes()
    {
        return Collections.unmodifiableList(listenerNodesList);
    }

}
