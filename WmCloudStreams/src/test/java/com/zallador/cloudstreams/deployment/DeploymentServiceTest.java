package com.zallador.cloudstreams.deployment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.CoreStart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J18 model side: the deployment port's requests reach the deployment service and its JAXB model answers. */
public class DeploymentServiceTest {

	@BeforeClass
	public static void start() {
		CoreStart.start();
	}

	@AfterClass
	public static void stop() {
		Server.stop();
	}

	static IData request(String docKey) {
		IData pipe = IDataFactory.create();
		IDataUtil.put(pipe.getCursor(), docKey, IDataFactory.create());
		return pipe;
	}

	@Test
	public void pingAndGetServicesAreAnswered() throws Exception {
		IData out = Server.invoke("cloudstreams.deployment:ping", request("ns:ping"));
		// the response document is empty: its key is put into the pipeline
		assertTrue(String.valueOf(out), out.getCursor().first("ns:pingResponse"));
		out = Server.invoke("cloudstreams.deployment:getServices", request("ns:getServices"));
		IData res = IDataUtil.getIData(out.getCursor(), "ns:getServicesResponse");
		assertNotNull(String.valueOf(out), res);
		// no virtual service is deployed: the list is empty
		assertTrue(String.valueOf(out), res.getCursor().first("ns:services"));
	}
}
