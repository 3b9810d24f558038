/*
 * Represents a cloud service node of subtype SOAP, built either from stored node values or from
 * provider, connector, interaction and connection names. Unlike the REST variant, it keeps the
 * input and output record definitions as its signature. At dispatch time it picks either a custom
 * dispatcher or the standard SOAP dispatcher, depending on the connector configuration.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.ns.dispatcher.ICloudStreamsServiceDispatcher;
import com.zallador.cloudstreams.ns.dispatcher.SOAPServiceDispatcher;
import com.zallador.cloudstreams.ns.dispatcher.custom.CustomSOAPServiceDispatcher;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Values;

public class CloudstreamSOAPServiceNode extends CloudstreamServiceNode {

	// value of the node_nssubtype for SOAP services
	private static final String NS_SUBTYPE_SOAP = "SOAP";

	// the NSType for these nodes
	protected static final NSServiceType NODE_TYPE_CLOUD_SERVICE_SOAP = NSServiceType.create("CloudService",
			NS_SUBTYPE_SOAP);

	CloudstreamSOAPServiceNode(Package pkg, NSName name, Values v) {
		super(pkg, name, NODE_TYPE_CLOUD_SERVICE_SOAP);
		setNodeValues(v);
	}

	CloudstreamSOAPServiceNode(Package pkg, NSName name, String providerName, String connectorID,
			String interactionName, String defaultConnectionName, String serviceName, String virtualServiceName) {
		super(pkg, name, NODE_TYPE_CLOUD_SERVICE_SOAP, providerName, connectorID, defaultConnectionName, serviceName,
				virtualServiceName, interactionName);
	}

	/**
	 * The records are applied only when applyToNode is true; with false the call changes nothing.
	 */
	@Override
	public void adjustServiceSignature(NSRecord inputRecordDef, NSRecord outputRecordDef, boolean applyToNode)
			throws DetailedException {
		// set this signature as default signature.
		if(applyToNode) {
			this.setSignature(new NSSignature(inputRecordDef, outputRecordDef));
		}
	}

	@Override
	public ICloudStreamsServiceDispatcher getServiceDispatcher(IVirtualServiceRuntime vsRun,
			CloudstreamConnectionDataNode cloudConnectionDataNode, CloudstreamManagedConnection managedConnection,
			IData pipeline) throws CloudStreamsConnectorException, ServiceException {
		// The custom check runs on each dispatch request rather than being stored on the node.
		if(isCustom())
			return new CustomSOAPServiceDispatcher(vsRun, this, cloudConnectionDataNode, managedConnection, pipeline);
		else
			return new SOAPServiceDispatcher(vsRun, this, cloudConnectionDataNode, managedConnection, pipeline);
	}

	/**
	 * A service counts as custom when its connector's configuration for this service and
	 * interaction defines an input or output body transformer; any lookup failure makes it a
	 * standard SOAP service.
	 */
	private boolean isCustom()
	{
		return CloudstreamNodeUtil.isCustomConnectorService(this.getServiceNodeModel().getConnectorID(), this.getServiceName(), this.getInteractionName());
	}
}
