package com.zallador.cloudstreams.init;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the tests that run the package's services: starts the program before the class and stops it after. */
public abstract class StartedPackage {

	@BeforeClass
	public static void startProgram() {
		Server.start(Server.findPackageHome());
	}

	@AfterClass
	public static void stopProgram() {
		Server.stop();
	}

	/** Invokes a service by name with the given key/value pairs as input. */
	protected static IData invoke(String service, Object... keyValues) throws Exception {
		IData in = IDataFactory.create();
		for (int i = 0; i < keyValues.length; i += 2) {
			IDataUtil.put(in.getCursor(), (String) keyValues[i], keyValues[i + 1]);
		}
		return Server.invoke(service, in);
	}

	protected static String str(IData data, String key) {
		return IDataUtil.getString(data.getCursor(), key);
	}
}
