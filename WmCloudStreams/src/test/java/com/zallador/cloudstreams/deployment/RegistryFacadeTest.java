package com.zallador.cloudstreams.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.init.StartedPackage;
import org.junit.Test;

/** J19: the collection-key registry through cloudstreams.integration.collectionkey:*. */
public class RegistryFacadeTest extends StartedPackage {

	private static IData response(IData out, String key) {
		IData r = IDataUtil.getIData(out.getCursor(), key);
		assertNotNull(key, r);
		return r;
	}

	@Test
	public void listsTheDeployedVirtualServices() throws Exception {
		IData req = IDataFactory.create();
		IDataUtil.put(req.getCursor(), "serviceType", "all");
		IData out = response(invoke("cloudstreams.integration.collectionkey:listVirtualServices", "listVirtualServicesInput", req),
				"listVirtualServicesOutput");
		assertTrue(str(out, "errorMessage"), IDataUtil.getBoolean(out.getCursor(), "status"));
		IData[] infos = IDataUtil.getIDataArray(out.getCursor(), "serviceInfo");
		assertEquals(0, infos == null ? 0 : infos.length);
	}

	@Test
	public void listWithoutItsInputDocumentFails() throws Exception {
		IData out = response(invoke("cloudstreams.integration.collectionkey:listVirtualServices"), "listVirtualServicesOutput");
		assertFalse(IDataUtil.getBoolean(out.getCursor(), "status"));
		assertNotNull(str(out, "errorMessage"));
	}

	@Test
	public void registeringWithoutTheRequiredFieldsFails() throws Exception {
		IData req = IDataFactory.create();
		IDataUtil.put(req.getCursor(), "virtualServiceName", "vs1");
		IData out = response(invoke("cloudstreams.integration.collectionkey:registerConnectorService", "registerConnectorServiceInput", req),
				"registerConnectorServiceOutput");
		assertFalse(IDataUtil.getBoolean(out.getCursor(), "status"));
	}
}
