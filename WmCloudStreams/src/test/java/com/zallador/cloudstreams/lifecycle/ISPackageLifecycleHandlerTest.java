package com.zallador.cloudstreams.lifecycle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallador.cloudstreams.init.StartedPackage;
import com.zallador.pg.util.ConfigUtil;
import org.junit.Test;

/** J02 (the package's half): a custom package's start and stop, told to the listeners the start wires. */
public class ISPackageLifecycleHandlerTest extends StartedPackage {

	@Test
	public void customPackageIsRecordedWhileItRuns() {
		CustomPackagesRegistry registry = (CustomPackagesRegistry) ConfigUtil.getInstance().getBean("customPackagesRegistry");
		ISPackageLifecycleHandler.get().startup("MyCustomPackage");
		assertTrue(registry.isPackagePresent("MyCustomPackage"));
		ISPackageLifecycleHandler.get().shutdown("MyCustomPackage");
		assertFalse(registry.isPackagePresent("MyCustomPackage"));
	}

	@Test
	public void startWithoutAPackageNameChangesNothing() {
		CustomPackagesRegistry registry = (CustomPackagesRegistry) ConfigUtil.getInstance().getBean("customPackagesRegistry");
		int before = registry.getPackages().size();
		ISPackageLifecycleHandler.get().startup(null);
		assertTrue(registry.getPackages().size() == before);
	}
}
