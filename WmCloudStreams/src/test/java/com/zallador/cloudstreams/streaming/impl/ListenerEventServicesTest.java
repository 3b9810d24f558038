/*
 * Calls the listener-event service invokeService through the invoke helper inherited from
 * StartedPackage, passing the pipeline as name and value pairs. One test runs
 * cloudstreams.db:getSettings as the Administrator user and reads that service's output back under
 * serviceInputIData. The other two expect a ServiceException, one for a run-as user name that does
 * not exist and one for a call with no targetServiceName.
 */
package com.zallador.cloudstreams.streaming.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.init.StartedPackage;
import org.junit.Test;

/** wm.cloudstreams.listener.event:invokeService, the service every listener event goes through. */
public class ListenerEventServicesTest extends StartedPackage {

	@Test
	public void runsTheTargetServiceAndReturnsItsOutput() throws Exception {
		IData input = IDataFactory.create();
		// Here runAsUser is a User object, while the refusal test below passes a plain string.
		IData out = invoke("wm.cloudstreams.listener.event:invokeService", "targetServiceName", "cloudstreams.db:getSettings",
				"runAsUser", UserManager.getUser("Administrator"), "serviceInputIData", input);
		// The target's output comes back under the same key that carried its input.
		IData result = IDataUtil.getIData(out.getCursor(), "serviceInputIData");
		// 60 is the report interval the stored settings hold; DBConfigTest writes the settings
		// file back after each change.
		assertEquals("60", str(result, "pg.PgMenConfiguration.reportInterval"));
	}

	@Test
	public void unknownRunAsUserIsRefused() throws Exception {
		try {
			invoke("wm.cloudstreams.listener.event:invokeService", "targetServiceName", "cloudstreams.db:getSettings", "runAsUser", "nobody-here");
			// The AssertionError from fail is not a ServiceException, so it is not caught and an
			// accepted user fails the test.
			fail("an unknown run-as user must be refused");
		} catch (ServiceException expected) {
		}
	}

	@Test(expected = ServiceException.class)
	public void missingTargetIsRefused() throws Exception {
		invoke("wm.cloudstreams.listener.event:invokeService", "serviceInputIData", IDataFactory.create());
	}
}
