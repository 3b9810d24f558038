/*
 * Base class for service lifecycle handlers built on a ServiceInfo. updateDocument writes a
 * document node's values into the store of the service's package as node.ndf, and can also
 * register the node with the dependency manager.
 */
package com.zallador.cloudstreams.cdk.lifecycle.api.service;

import com.zallador.cloudstreams.cdk.lifecycle.api.LifecycleHandler;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Abstract class with common methods implementation of ServiceLifecycleHandler.
 * 
 */

public abstract class ServiceLifecycleHandler implements LifecycleHandler<ServiceInfo> {

	protected ServiceInfo serviceInfo;
	
	public ServiceLifecycleHandler(ServiceInfo serviceInfo){
		this.serviceInfo = serviceInfo;
	}
	
	public void updateDocument(String recordName, NSNode documentNode, boolean dependentNode) throws Exception{
		Values recVal = new Values();		
		Values compiledVal = documentNode.getValues();
		
		// The node's values are nested under "record" rather than stored at the top level.
		recVal.put("record", compiledVal);
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(this.serviceInfo.getPackageName());
		// When no package matches the name, nothing is written or registered, and no error is
		// raised.
		if (pkg != null) {
			pkg.getStore().addToNode(documentNode.getNSName(), "node.ndf", recVal);
			if (dependentNode){
				NSDependencyManager.current().register(documentNode);
				}
		}
	}
}
