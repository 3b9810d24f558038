/*
 * Tests custom context variables on an Axis2 message context. Each test builds its own context
 * with call(), declares a variable through ConfigurationFacade, then reads, writes, lists, removes
 * or injects it through RuntimeFacade and checks the result. The server starts once before all
 * tests and stops after the last one.
 */
package com.zallador.cloudstreams.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.Server;
import com.zallador.cloudstreams.CoreStart;
import com.zallador.cloudstreams.ctxvar.ContextVariableException;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Custom context variables of a running call, declared, read, written and injected through the facades. */
public class ContextVariableApiTest {

	@BeforeClass
	public static void start() {
		CoreStart.start();
	}

	@AfterClass
	public static void stop() {
		Server.stop();
	}

	/**
	 * Builds a new MessageContext with an AxisService attached. Every test calls this, so none of
	 * them shares a context object with another test.
	 */
	static MessageContext call() throws Exception {
		MessageContext msgCtx = new MessageContext();
		msgCtx.setAxisService(new AxisService("core_test_vs"));
		return msgCtx;
	}

	@Test
	public void declaredVariableIsReadWrittenAndInjected() throws Exception {
		MessageContext msgCtx = call();
		QName orderId = CloudStreamsFacade.getCustomContextVariableName("orderId");
		ConfigurationFacade.declareCustomContextVariable(msgCtx, orderId, "string", false, "42");
		assertEquals("42", RuntimeFacade.getContextVariableValue(orderId, msgCtx));
		// The variable was declared read-write, so this write replaces the declared default of 42.
		RuntimeFacade.setContextVariableValue(orderId, "43", msgCtx);
		// The $mx:orderId reference is replaced by the current value, 43, not the declared
		// default.
		assertEquals("order 43 placed", RuntimeFacade.injectContextVariableValues("order $mx:orderId placed", msgCtx));
		assertTrue(RuntimeFacade.getContextVariableKeys(msgCtx).contains(orderId));
		// After removal, the key list no longer holds the name, as the next line checks.
		ConfigurationFacade.removeCustomContextVariable(msgCtx, orderId);
		assertTrue(!RuntimeFacade.getContextVariableKeys(msgCtx).contains(orderId));
	}

	@Test
	public void readOnlyValueStaysAndANameIsDeclaredOnce() throws Exception {
		MessageContext msgCtx = call();
		QName region = CloudStreamsFacade.getCustomContextVariableName("region");
		ConfigurationFacade.declareCustomContextVariable(msgCtx, region, "string", true, "eu");
		// This write to a read-only variable raises no exception here, and the value stays "eu".
		RuntimeFacade.setContextVariableValue(region, "us", msgCtx);
		assertEquals("eu", RuntimeFacade.getContextVariableValue(region, msgCtx));
		try {
			// Declaring the same name a second time throws ContextVariableException. The first
			// declaration's value survives the failed attempt.
			ConfigurationFacade.declareCustomContextVariable(msgCtx, region, "string", false, "us");
			fail("declared twice");
		} catch (ContextVariableException e) {
			assertEquals("eu", RuntimeFacade.getContextVariableValue(region, msgCtx));
		}
	}

	@Test
	public void aReferenceWithDigitsInItsNameIsInjected() throws Exception {
		MessageContext msgCtx = call();
		QName order2 = CloudStreamsFacade.getCustomContextVariableName("order2");
		ConfigurationFacade.declareCustomContextVariable(msgCtx, order2, "string", false, "44");
		// The reference name is read through its digit, so "$mx:order2" resolves to order2 and is
		// not treated as "order" followed by "2".
		assertEquals("order 44 placed", RuntimeFacade.injectContextVariableValues("order $mx:order2 placed", msgCtx));
	}

	@Test
	public void aProtocolHeaderOfACallWithoutHeadersIsNull() throws Exception {
		// A PROTOCOL_HEADERS[...] name on a call that carries no headers yields null rather than
		// an exception.
		assertEquals(null, RuntimeFacade.getContextVariableValue(new QName("PROTOCOL_HEADERS[Accept]"), call()));
	}
}
