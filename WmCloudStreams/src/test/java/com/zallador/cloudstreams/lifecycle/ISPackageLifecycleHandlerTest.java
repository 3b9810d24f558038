package com.zallador.cloudstreams.lifecycle;

import static com.zallador.cloudstreams.CoreStart.map;
import static com.zallador.cloudstreams.CoreStart.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.zallador.cloudstreams.deployment.IPackageManager;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.util.IDataMap;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The package's half: a custom package's start and stop, told to the listeners the start wires. The package
 * folder is a temporary one holding a link to WmCloudStreams, so that the custom packages made here land there.
 */
public class ISPackageLifecycleHandlerTest {
	private static Path packages;

	@BeforeClass
	public static void start() throws Exception {
		packages = Files.createTempDirectory("custom-packages");
		Files.createSymbolicLink(packages.resolve("WmCloudStreams"), Server.findPackageHome().toPath().toAbsolutePath());
		Server.start(packages.resolve("WmCloudStreams").toFile());
	}

	@AfterClass
	public static void stop() throws Exception {
		Server.stop();
		Files.delete(packages.resolve("WmCloudStreams"));
		org.apache.commons.io.FileUtils.deleteDirectory(packages.toFile());
	}

	private static CustomPackagesRegistry registry() {
		return (CustomPackagesRegistry) ConfigUtil.getInstance().getBean("customPackagesRegistry");
	}

	private static IDataMap invoke(String service, IDataMap in) throws Exception {
		return new IDataMap(Server.invoke(service, in.getIData()));
	}

	@Test
	public void customPackageIsRecordedWhileItRuns() {
		ISPackageLifecycleHandler.get().startup("MyCustomPackage");
		assertTrue(registry().isPackagePresent("MyCustomPackage"));
		ISPackageLifecycleHandler.get().shutdown("MyCustomPackage");
		assertFalse(registry().isPackagePresent("MyCustomPackage"));
	}

	@Test
	public void startWithoutAPackageNameChangesNothing() {
		int before = registry().getPackages().size();
		ISPackageLifecycleHandler.get().startup(null);
		assertTrue(registry().getPackages().size() == before);
	}

	/**
	 * A custom package made from the template: its start-up service (cloudstreams.config:packageStartup) records it;
	 * loaded again by the host at the next start, it deploys its proxy; deleted, its shut-down service undeploys it.
	 */
	@Test
	public void customPackageFromTheTemplateDeploysItsProxyWhileItIsLoaded() throws Exception {
		IPackageManager packageManager = (IPackageManager) ConfigUtil.getInstance().getBean("packageManager");
		assertTrue(packageManager.createPackage("CsCustom", "tests", "custom package of the tests"));
		assertTrue(registry().isPackagePresent("CsCustom"));
		assertFalse("made once", packageManager.createPackage("CsCustom"));

		// a virtual service of the package (no local transport), stored as the deployer stores it: proxies/<name without the package>
		Path proxy = packages.resolve("CsCustom/config/proxies/OrdersVS/OrdersVS.xml");
		Files.createDirectories(proxy.getParent());
		Files.writeString(proxy, Files.readString(packages.resolve("WmCloudStreams/config/proxies/WmCloudStreams.RestVS/WmCloudStreams.RestVS.xml"))
				.replace("WmCloudStreams.RestVS", "CsCustom.OrdersVS").replace(" style=\"REST\" transports=\"local\"", ""));
		Server.stop();
		Server.start(packages.resolve("WmCloudStreams").toFile());

		IData[] pkgs = new IDataMap(printed("invoke", "cloudstreams.services:getVirtualServices")).getAsIDataArray("packagesWithVirtualServices");
		assertEquals("CsCustom", new IDataMap(pkgs[0]).getAsString("packageName"));
		assertTrue(invoke("cloudstreams.services:getVSD", map("serviceName", "CsCustom.OrdersVS")).getAsString("vsd").contains("CsCustom.OrdersVS"));

		invoke("wm.server.packages:packageDelete", map("package", "CsCustom"));
		assertFalse(registry().isPackagePresent("CsCustom"));
		assertNull(PolicyGateway.getPGConfiguration().getPGService("CsCustom.OrdersVS"));
	}
}
