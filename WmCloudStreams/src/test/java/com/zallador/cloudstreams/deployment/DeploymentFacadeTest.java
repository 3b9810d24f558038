package com.zallador.cloudstreams.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.init.StartedPackage;
import org.junit.Test;

/** J18: the deployment port, cloudstreams.deployment:*, a request document in and the response document out. */
public class DeploymentFacadeTest extends StartedPackage {

	@Test
	public void pingIsAnswered() throws Exception {
		IData out = invoke("cloudstreams.deployment:ping", "ns:ping", IDataFactory.create());
		assertTrue(out.getCursor().first("ns:pingResponse"));
	}

	@Test
	public void servicesOfAnEmptyGatewayAreNone() throws Exception {
		IData out = invoke("cloudstreams.deployment:getServices", "ns:getServices", IDataFactory.create());
		assertTrue(out.getCursor().first("ns:getServicesResponse"));
		IData res = IDataUtil.getIData(out.getCursor(), "ns:getServicesResponse");
		assertEquals(null, res == null ? null : IDataUtil.get(res.getCursor(), "ns:serviceInfo"));
	}

	@Test
	public void attachingAPolicyGetsNoResponse() throws Exception {
		IData out = invoke("cloudstreams.deployment:addPolicy", "ns:addPolicy", IDataFactory.create());
		assertFalse(out.getCursor().first("ns:addPolicyResponse"));
	}

	@Test
	public void requestWithoutItsDocumentFails() throws Exception {
		try {
			invoke("cloudstreams.deployment:ping");
			fail("a request without its document must fail");
		} catch (Exception expected) {
		}
	}
}
