/*
 * Represents a cloud service node of subtype REST. It is built either from stored node values or
 * from provider, connector, interaction and connection names. It ignores any signature passed to
 * it, and each dispatch request gets a new RESTServiceDispatcher.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.ns.dispatcher.ICloudStreamsServiceDispatcher;
import com.zallador.cloudstreams.ns.dispatcher.RESTServiceDispatcher;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

public class CloudstreamRESTServiceNode extends CloudstreamServiceNode {

	// value of the node_nssubtype for REST services
	private static final String NS_SUBTYPE_REST = "REST";

	// the NSType for these nodes
	protected static final NSServiceType NODE_TYPE_CLOUD_SERVICE_REST = NSServiceType.create("CloudService",
			NS_SUBTYPE_REST);

	/**
	 * Loads a node from its stored definition; all settings come from the values, which are
	 * applied after the base node is created with the REST node type.
	 */
	CloudstreamRESTServiceNode(Package pkg, NSName name, Values v) {
		super(pkg, name, NODE_TYPE_CLOUD_SERVICE_REST);
		setNodeValues(v);
	}

	/**
	 * The interaction name is the third parameter here but is passed last to the superclass
	 * constructor, so callers must follow this parameter order, not the superclass one.
	 */
	CloudstreamRESTServiceNode(Package pkg, NSName name, String providerName, String connectorID, String interactionName,
			String defaultConnectionName, String serviceName, String virtualServiceName) {
		super(pkg, name, NODE_TYPE_CLOUD_SERVICE_REST, providerName, connectorID, defaultConnectionName, serviceName,
				virtualServiceName,interactionName);
	}

	@Override
	public void adjustServiceSignature(NSRecord inputRecordDef, NSRecord outputRecordDef, boolean applyToNode)
			throws DetailedException {
		// no signature is applied to REST services
	}

	@Override
	public ICloudStreamsServiceDispatcher getServiceDispatcher(IVirtualServiceRuntime vsRun,
			CloudstreamConnectionDataNode cloudConnectionDataNode, CloudstreamManagedConnection managedConnection, IData pipeline)
			throws CloudStreamsConnectorException, ServiceException {
		return new RESTServiceDispatcher(vsRun, this, cloudConnectionDataNode, managedConnection, pipeline);
	}

}
