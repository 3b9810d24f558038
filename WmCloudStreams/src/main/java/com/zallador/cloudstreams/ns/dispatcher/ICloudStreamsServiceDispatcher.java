/*
 * Defines the dispatcher life cycle: prepare() sets up the state that getServiceDispatch() and
 * invoke() read in the implementations here, so it is called first.
 */
package com.zallador.cloudstreams.ns.dispatcher;

import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.vs.api.IServiceDispatcher;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

public interface ICloudStreamsServiceDispatcher {
	
	public void prepare() throws CloudStreamsConnectorException, ServiceException;
	
	public IServiceDispatcher getServiceDispatch(IVirtualServiceRuntime vsRun);
	
	public IData invoke() throws CloudStreamsConnectorException, ServiceException;

}
