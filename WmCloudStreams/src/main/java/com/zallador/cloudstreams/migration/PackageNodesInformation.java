/*
 * Sorts a package's namespace nodes into read-only lists by type and fixes their counts once, in
 * the constructor. Each SOAP or REST service node is listed both as a service node and under its
 * own protocol. Connection-data nodes go to a separate list. Nodes of any other type are dropped
 * and counted nowhere. The lists never change after construction, so the counts and the lists
 * always agree.
 */
package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.wm.lang.ns.NSNode;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * A CloudStreams packages' nodes information.
 */
public final class PackageNodesInformation {

    private final List<CloudstreamServiceNode> serviceNodesList = new LinkedList<>();
    private final List<CloudstreamSOAPServiceNode> soapServiceNodesList = new LinkedList<>();
    private final List<CloudstreamRESTServiceNode> restServiceNodesList = new LinkedList<>();
    private final List<CloudstreamConnectionDataNode> connectionNodesList = new LinkedList<>();

    private final int serviceNodes;
    private final int soapServiceNodes;
    private final int restServiceNodes;
    private final int connectionNodes;


    public PackageNodesInformation(Vector<NSNode> nodes) {
       // A null or empty vector leaves all four lists empty, so every count is zero.
       if (nodes != null && !nodes.isEmpty()) {
            for (int i = 0; i < nodes.size(); i++) {
                NSNode node = nodes.get(i);
                if (node instanceof CloudstreamServiceNode) {
                    serviceNodesList.add((CloudstreamServiceNode) node);
                    // The protocol check sits inside the service-node branch, so SOAP and REST
                    // nodes are subsets of the service list rather than extra entries.
                    if (node instanceof CloudstreamSOAPServiceNode) {
                        soapServiceNodesList.add((CloudstreamSOAPServiceNode) node);
                    } else if (node instanceof CloudstreamRESTServiceNode) {
                        restServiceNodesList.add((CloudstreamRESTServiceNode) node);
                    }
                } else if (node instanceof CloudstreamConnectionDataNode) {
                    connectionNodesList.add((CloudstreamConnectionDataNode) node);
                }
            }
        }

        // The sizes are fixed here, after the loop; the getters only read these values.
        serviceNodes = serviceNodesList.size();
        soapServiceNodes = soapServiceNodesList.size();
        restServiceNodes = restServiceNodesList.size();
        connectionNodes = connectionNodesList.size();
    }


    /**
     * SOAP and REST nodes are already included in the service count, so they are not added again.
     * For example, 2 SOAP, 1 REST, 1 plain service and 3 connection nodes give a service count of
     * 4 and a total of 7.
     */
    public int getTotalNodeCount() {
        return serviceNodes + connectionNodes;
    }


    public int getServiceNodeCount() {
        return serviceNodes;
    }


    public int getSoapServiceNodeCount() {
        return soapServiceNodes;
    }


    public int getRestServiceNodeCount() {
        return restServiceNodes;
    }


    public int getConnectionNodeCount() {
        return connectionNodes;
    }


    public List<CloudstreamServiceNode> getServiceNodes() {
        return Collections.unmodifiableList(serviceNodesList);
    }


    public List<CloudstreamSOAPServiceNode> getSOAPServiceNodes() {
        return Collections.unmodifiableList(soapServiceNodesList);
    }


    public List<CloudstreamRESTServiceNode> getRESTServiceNodes() {
        return Collections.unmodifiableList(restServiceNodesList);
    }


    public List<CloudstreamConnectionDataNode> getConnectionNodes() {
        return Collections.unmodifiableList(connectionNodesList);
    }

}
