package com.zallador.cloudstreams.ui;

import static org.junit.Assert.assertEquals;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.init.StartedPackage;
import com.zallador.cloudstreams.lifecycle.ISPackageLifecycleHandler;
import org.junit.Test;

/** The services page, cloudstreams.services:getConnectorServices over the running custom packages and the package itself. */
public class ServicesConfigTest extends StartedPackage {

	@Test
	public void connectorServicesAreListedPerPackageCustomPackagesFirst() throws Exception {
		ISPackageLifecycleHandler.get().startup("MyCustomPackage");
		try {
			IData out = invoke("cloudstreams.services:getConnectorServices");
			IData[] pkgs = IDataUtil.getIDataArray(out.getCursor(), "packagesWithConnectorServices");
			assertEquals(2, pkgs.length);
			assertEquals("MyCustomPackage", str(pkgs[0], "packageName"));
			assertEquals("WmCloudStreams", str(pkgs[1], "packageName"));
			// the package's own default virtual services (REST and SOAP style, local transport)
			IData[] svcs = IDataUtil.getIDataArray(pkgs[1].getCursor(), "connectorServices");
			assertEquals(2, svcs.length);
		} finally {
			ISPackageLifecycleHandler.get().shutdown("MyCustomPackage");
		}
	}
}
