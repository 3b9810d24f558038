package com.zallador.cloudstreams;

import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;

import java.io.File;
import java.util.Properties;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/** Starts the program for the core runtime tests and registers the tests' own services. */
public final class CoreStart {
	private CoreStart() {
	}

	/**
	 * Server.start runs the package's start-up service; while that service (host glue) is not in the build, the
	 * Spring file is read here the way the start-up reads it.
	 */
	public static void start() {
		File home = Server.findPackageHome();
		Server.start(home);
		ConfigUtil cu = ConfigUtil.getInstance();
		if (!cu.isContextLoaded()) {
			cu.setPackageConfigPath(new File(home, "config").getAbsolutePath());
			cu.setBeanConfigRelativePath("/resources/wst-config.xml");
			cu.init();
		}
	}

	/** Sets the package properties (wst-config.properties) that the code reads through the placeholder configurer. */
	public static void properties(String... keyValues) {
		Properties p = new Properties();
		for (int i = 0; i + 1 < keyValues.length; i += 2) p.setProperty(keyValues[i], keyValues[i + 1]);
		PGPropertyPlaceholderConfigurer c = new PGPropertyPlaceholderConfigurer();
		c.setProperties(p);
		c.postProcessBeanFactory(new DefaultListableBeanFactory());
	}

	/** Registers a public static method (IData) of a test class as a service of the package. */
	public static void service(String name, Class<?> cls, String method) throws Exception {
		new JavaService(PackageManager.getPackage(Server.PACKAGE_NAME), NSName.create(name), cls.getMethod(method, IData.class)).register();
	}
}
