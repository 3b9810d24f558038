package com.zallador.cloudstreams.update.util;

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

/**
 * This class is responsible to provide the information about
 * nodes in a package that are cloud service or connection nodes.
 * 
 *
 */
public final class PackageNodesInfo
{
	/**
	 * SOAP and REST nodes appear both here and in their own list below.
	 */
	private final List<CloudstreamServiceNode>		serviceNodesList		= new LinkedList<CloudstreamServiceNode>();
	private final List<CloudstreamSOAPServiceNode>	soapServiceNodesList	= new LinkedList<CloudstreamSOAPServiceNode>();
	private final List<CloudstreamRESTServiceNode>	restServiceNodesList	= new LinkedList<CloudstreamRESTServiceNode>();
	private final List<CloudstreamConnectionDataNode>	connectionNodesList		= new LinkedList<CloudstreamConnectionDataNode>();
	private final List<FlowSvcImpl>			flowServiceNodesList	= new LinkedList<FlowSvcImpl>();
	/**
	 * The counts are taken once, at the end of the constructor. The lists are never changed
	 * afterwards, so each count always equals its list's size.
	 */
	private final int								serviceNodes;
	private final int								soapServiceNodes;
	private final int								restServiceNodes;
	private final int								connectionNodes;
	private final int								flowServiceNodes;

	public PackageNodesInfo(Vector<NSNode> nodes)
	{
		// A null or empty vector leaves every list empty and every count zero.
		if (nodes != null && !nodes.isEmpty())
		{
			for (int i = 0; i < nodes.size(); i++)
			{
				NSNode node = nodes.get(i);
				// The else-if chain puts each node in at most one of the service, connection and
				// flow lists. The service test runs first, so a node matching several types counts
				// only as a service. Nodes of any other type are skipped.
				if (node instanceof CloudstreamServiceNode)
				{
					serviceNodesList.add((CloudstreamServiceNode) node);
					// The SOAP and REST lists are subsets of the service list. A service node that
					// is neither stays only in the service list, so SOAP plus REST never exceeds
					// the service count.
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
			}
		}
		this.serviceNodes = serviceNodesList.size();
		this.soapServiceNodes = soapServiceNodesList.size();
		this.restServiceNodes = restServiceNodesList.size();
		this.connectionNodes = connectionNodesList.size();
		this.flowServiceNodes = flowServiceNodesList.size();
	}

	/**
	 * Returns the total number of service, connection and flow service nodes available in this package.
	 * @return Total number of service, connection and flow service nodes available in this package.
	 */
	public int getTotalNodeCount()
	{
		// SOAP and REST counts are left out because those nodes are already in serviceNodes.
		// Example: 3 services (2 SOAP, 1 REST), 1 connection and 2 flow services give 6.
		return this.serviceNodes + this.connectionNodes + this.flowServiceNodes;
	}
	
	public int getServiceNodeCount()
	{
		return this.serviceNodes;
	}
	
	public int getSoapServiceNodeCount()
	{
		return this.soapServiceNodes;
	}

	public int getRestServiceNodeCount()
	{
		return this.restServiceNodes;
	}

	public int getConnectionNodeCount()
	{
		return this.connectionNodes;
	}
	
	public int getFlowServiceNodeCount()
	{
		return this.flowServiceNodes;
	}
	
	/**
	 * Returns a collection of all the wrapped service nodes in this package.
	 */
	public List<CloudstreamServiceNode> getServiceNodes()
	{
		// This is a read-only view of the list itself, and any attempt to change it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableList(this.serviceNodesList);
	}
	
	/**
	 * Returns a collection of all the wrapped SOAP service nodes in this package.
	 */
	public List<CloudstreamSOAPServiceNode> getSOAPServiceNodes()
	{
		return Collections.unmodifiableList(this.soapServiceNodesList);
	}
	
	/**
	 * Returns a collection of all the wrapped REST service nodes in this package.
	 */
	public List<CloudstreamRESTServiceNode> getRESTServiceNodes()
	{
		return Collections.unmodifiableList(this.restServiceNodesList);
	}
	
	/**
	 * Return a collection of all the wrapped connection nodes in this package.
	 */
	public List<CloudstreamConnectionDataNode> getConnectionNodes()
	{
		return Collections.unmodifiableList(this.connectionNodesList);
	}

	/**
	 * Returns a collection of all the flow service nodes in this package.
	 */
	public List<FlowSvcImpl> getFlowServiceNodes()
	{
		return Collections.unmodifiableList(this.flowServiceNodesList);
	}
}
