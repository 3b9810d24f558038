package com.zallador.cloudstreams;

import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/** Starts the program for the core runtime tests and registers the tests' own services. */
public final class CoreStart {
	private CoreStart() {
	}

	/** Loads the package WmCloudStreams and runs its start-up service (which reads the Spring file). */
	public static void start() {
		Server.start(Server.findPackageHome());
	}

	/** Registers a public static method (IData) of a test class as a service of the package. */
	public static void service(String name, Class<?> cls, String method) throws Exception {
		new JavaService(PackageManager.getPackage(Server.PACKAGE_NAME), NSName.create(name), cls.getMethod(method, IData.class)).register();
	}
}
