/*
 * Registers the static method receive as the service test.streaming:receive and points an
 * InvokeEsbEventHandler for subscription "orders" at it, with Administrator as the run-as user.
 * Two events go in: one for "someoneElse", then one for "orders" with an endpoint. receive copies
 * response.data, channel.endpoint and the current user's name into a static queue. The test waits
 * for one entry, checks it came from the "orders" event and ran as Administrator, and then checks
 * that no second entry follows.
 */
package com.zallador.cloudstreams.streaming.impl.client.http.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.zallador.cloudstreams.init.StartedPackage;
import com.zallador.cloudstreams.streaming.api.client.StringMessage;
import com.zallador.cloudstreams.streaming.api.config.EsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.events.http.HttpResponseContentEvent;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** An HTTP streaming event reaches the subscriber's service through wm.cloudstreams.listener.event:invokeService, as the run-as user. */
public class InvokeEsbEventHandlerTest extends StartedPackage {

	/**
	 * Static so the registered service and the test thread share it; add throws once its four
	 * slots are full.
	 */
	static final BlockingQueue<Object[]> RECEIVED = new ArrayBlockingQueue<>(4);

	public static void receive(IData pipeline) {
		// The message sits under the subscription name "orders" and then "message"; a pipeline
		// without them would make this line throw.
		IData msg = IDataUtil.getIData(IDataUtil.getIData(pipeline.getCursor(), "orders").getCursor(), "message");
		RECEIVED.add(new Object[] { IDataUtil.getString(msg.getCursor(), "response.data"), IDataUtil.getString(msg.getCursor(), "channel.endpoint"),
				InvokeState.getCurrentUser() == null ? null : InvokeState.getCurrentUser().getName() });
	}

	@Test
	public void eventOfTheSubscriberIsHandedToItsService() throws Exception {
		// The service must be registered before the handler is built, because the destination
		// names it.
		new JavaService(null, NSName.create("test.streaming:receive"), InvokeEsbEventHandlerTest.class.getMethod("receive", IData.class)).register();
		EsbServiceDestination dest = new EsbServiceDestination();
		dest.setServiceName("test.streaming:receive");
		dest.setRunAs("Administrator");
		InvokeEsbEventHandler handler = new InvokeEsbEventHandler("orders", dest);

		HttpResponseContentEvent other = new HttpResponseContentEvent(new StringMessage("{\"id\":0}"), "someoneElse");
		// Sent first on purpose: if it were delivered, the first poll would return its {"id":0}
		// payload and the checks below would fail.
		handler.handleSubscriptionMessage(other);
		HttpResponseContentEvent evt = new HttpResponseContentEvent(new StringMessage("{\"id\":7}"), "orders");
		evt.setEndpoint("/orders/stream");
		handler.handleSubscriptionMessage(evt);

		// Polls with a timeout rather than assuming delivery is done when
		// handleSubscriptionMessage returns.
		Object[] got = RECEIVED.poll(10, TimeUnit.SECONDS);
		assertTrue(got != null);
		assertEquals("{\"id\":7}", got[0]);
		assertEquals("/orders/stream", got[1]);
		assertEquals("Administrator", got[2]);
		// The short second poll confirms that exactly one event reached the service.
		assertEquals(null, RECEIVED.poll(500, TimeUnit.MILLISECONDS));
	}
}
