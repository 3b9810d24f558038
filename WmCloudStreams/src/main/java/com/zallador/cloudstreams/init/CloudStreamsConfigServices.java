package com.zallador.cloudstreams.init;

import com.zallador.cloudstreams.lifecycle.ISPackageLifecycleHandler;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * The package's start-up and shut-down services, cloudstreams.config:init and cloudstreams.config:shutdown, and those
 * that a custom package's own start-up and shut-down services call, cloudstreams.config:packageStartup and
 * cloudstreams.config:packageShutdown (the lifecycle handler takes the calling package from the call stack).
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

	public static void packageStartup(IData pipeline) {
		ISPackageLifecycleHandler.get().startup();
	}

	public static void packageShutdown(IData pipeline) {
		ISPackageLifecycleHandler.get().shutdown();
	}
}
