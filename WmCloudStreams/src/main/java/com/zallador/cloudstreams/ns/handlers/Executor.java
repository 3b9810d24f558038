package com.zallador.cloudstreams.ns.handlers;

import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * Interface which is the api used by the invocation of the handlers
 *
 */
public interface Executor {
	/**
	 * Takes and returns pipeline-style IData and signals failure by exception.
	 */
	IData execute(IData idata) throws CloudStreamsConnectorException,ServiceException;
}
