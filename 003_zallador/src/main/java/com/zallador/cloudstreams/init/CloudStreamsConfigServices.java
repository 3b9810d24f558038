package com.zallador.cloudstreams.init;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * The package's start-up and shut-down services, cloudstreams.config:init and cloudstreams.config:shutdown.
 */
public class CloudStreamsConfigServices {

	private CloudStreamsConfigServices() {
	}

	public static void init(IData pipeline) throws ServiceException {
		CloudStreamsPackageLifeCycleHelper.startup();
	}

	public static void shutdown(IData pipeline) throws ServiceException {
		CloudStreamsPackageLifeCycleHelper.shutdown();
	}
}
