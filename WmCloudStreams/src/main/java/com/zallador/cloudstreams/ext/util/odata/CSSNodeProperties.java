/*
 * Looks up the service named under cloudConnectorService in the current namespace and wraps that
 * node's cloudNodeProperties document in a REST service node model. Returns null when the input
 * map is null, and throws IllegalArgumentException when the name is absent or no node matches.
 */
package com.zallador.cloudstreams.ext.util.odata;

import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSNode;

public class CSSNodeProperties {
	public static final ServiceNodeModel getNodeProperties(IDataMap input){
		ServiceNodeModel model = null;
		if (input != null) {
			String serviceName = input.getAsString(OData_Constant.CLOUD_CONNECTOR_SERVICE);
			// A null name skips the namespace lookup, so a missing name and an unknown name both
			// end in the same not-found error.
			NSNode service = serviceName == null ? null : Namespace.current().getNode(serviceName);
			if (service == null) {
				throw new IllegalArgumentException("Service not found: " + serviceName);
			}
			IData cloudstreamsServiceNodeIData = service.getAsData();
			model = new RESTServiceNodeModel(); //consider this is for REST connectors, need to change it on the basis of BO. can be error prone
			// The cast requires the stored value to be an IData; any other type raises
			// ClassCastException.
			IData nodeProperties = (IData) ValuesEmulator.get(cloudstreamsServiceNodeIData, OData_Constant.CLOUD_NODE_PROPERTIES);
			model.setModelIData(nodeProperties);
		}
		return model;
		
	}
}
