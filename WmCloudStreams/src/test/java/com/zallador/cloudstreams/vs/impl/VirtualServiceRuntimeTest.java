/*
 * Checks what the package start leaves in the Axis2 configuration reached through the
 * configurationcontextsupplier bean: the local transport's sender and listener, a JSON message
 * builder and a text/plain formatter. It also checks that the cloudstreamsVSRuntime bean lists
 * application/json among its inbound-request handler content types. The other tests check that
 * RestResourceDetails finds formatter and builder types by status code, that sessions get distinct
 * ids, and that a dispatcher call with a null first argument is refused with an error naming
 * vs_name.
 */
package com.zallador.cloudstreams.vs.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.cloudstreams.axis2.transport.CloudStreamsTransportListener;
import com.zallador.cloudstreams.axis2.transport.CloudStreamsTransportSender;
import com.zallador.cloudstreams.init.StartedPackage;
import com.zallador.cloudstreams.vs.api.MessageContentType;
import com.zallador.cloudstreams.vs.api.MessageHandlerPhase;
import com.zallador.cloudstreams.vs.api.ResponseCodeRange;
import com.zallador.cloudstreams.vs.api.RestResourceDetails;
import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.wsstack.json.JsonBuilder;
import org.apache.axis2.engine.AxisConfiguration;
import org.junit.Test;

/** What the start registers for the virtual-service runtime, and the runtime's own checks. */
public class VirtualServiceRuntimeTest extends StartedPackage {

	/**
	 * Looked up on every call rather than cached, so each check reads the configuration of the
	 * running server.
	 */
	private static AxisConfiguration axis() {
		return ((IConfigurationContextSupplier) ConfigUtil.getInstance().getBean("configurationcontextsupplier")).getConfigurationContext().getAxisConfiguration();
	}

	@Test
	public void startRegistersTheLocalTransportAndTheMessageHandlers() throws Exception {
		assertTrue(axis().getTransportOut("local").getSender() instanceof CloudStreamsTransportSender);
		assertTrue(axis().getTransportIn("local").getReceiver() instanceof CloudStreamsTransportListener);
		assertTrue(axis().getMessageBuilder("application/json") instanceof JsonBuilder);
		assertNotNull(axis().getMessageFormatter("text/plain"));

		VirtualServiceRuntime runtime = (VirtualServiceRuntime) ConfigUtil.getInstance().getBean("cloudstreamsVSRuntime");
		boolean json = false;
		for (MessageContentType t : runtime.getMessageHandlerContentTypes(MessageHandlerPhase.INBOUND_REQUEST))
			json |= "application/json".equals(t.getContentType());
		assertTrue(json);
	}

	/** A response's types are found by its status code: the formatter given with its metadata, and a builder type set later. */
	@Test
	public void responseTypesAreFoundByStatusCode() {
		RestResourceDetails details = new RestResourceDetails();
		// The range "200-299" covers the status 200 used in the lookups below.
		ResponseCodeRange ok = new ResponseCodeRange(null, "200-299");
		details.addResponseMetadata(ok, "item", "application/json", "application/json", false);
		assertEquals("application/json", details.getMessageFormatterType("GET", 200));
		// The builder type is set after the metadata and must be found by the same status lookup.
		details.setResponseBuilderType(ok, "text/xml");
		assertEquals("text/xml", details.getBuilderType("GET", 200));
	}

	@Test
	public void sessionsAreDistinctAndADispatcherNeedsAServiceName() throws Exception {
		VirtualServiceRuntime runtime = (VirtualServiceRuntime) ConfigUtil.getInstance().getBean("cloudstreamsVSRuntime");
		String s1 = runtime.createSession(), s2 = runtime.createSession();
		assertNotNull(s1);
		assertNotEquals(s1, s2);
		try {
			// The catch accepts any exception, as long as vs_name appears in its message or its
			// cause.
			runtime.createServiceDispatcher(null, "op", null, null, s1, null, null, null);
			fail("a dispatcher without a virtual service name must be refused");
		} catch (Exception expected) {
			// String.valueOf avoids a NullPointerException when the message or cause is null.
			assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("vs_name")
					|| String.valueOf(expected.getCause()).contains("vs_name"));
		} finally {
			// Both sessions are destroyed even if the assertions fail.
			runtime.destroySession(s1);
			runtime.destroySession(s2);
		}
	}
}
