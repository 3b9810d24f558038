/*
 * Runs an embedded Jetty CometD server next to the host and drives listeners built by listener()
 * against its /topic/orders channel. Events published on the Bayeux server are expected to pass
 * the duplicate checker, then the custom pre-processor service, and then reach the destination
 * service. Their processing state is read back through NotificationPersistenceUtil. Other tests
 * cover a handshake to a path with no CometD server, the replay extension produced by the
 * extension service, an event already recorded as processed, and the thread's access-check flag
 * around a processor service. The static queues are shared by all tests, so tests clear or remove
 * their own entries, and every subscribed config is kept in `subscribed` so stop() can unsubscribe
 * it.
 */
package com.zallador.cloudstreams.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.CoreStart;
import com.zallador.cloudstreams.client.common.SubscriberRuntimeStateContext;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.client.IChannelSubscriber;
import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.api.config.ConnectionConfig;
import com.zallador.cloudstreams.streaming.api.config.EsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.ProviderConfig;
import com.zallador.cloudstreams.streaming.api.config.listener.ListenerNodeSubscriberConfig;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.JSONAttributeExtractor;
import com.zallador.cloudstreams.streaming.api.config.listener.event.processor.DuplicateEventChecker;
import com.zallador.cloudstreams.streaming.api.config.listener.event.processor.ProcessorFactory;
import com.zallador.cloudstreams.streaming.api.config.listener.event.processor.Processor;
import com.zallador.cloudstreams.streaming.impl.SubscriberManager;
import com.zallador.cloudstreams.streaming.impl.client.cometd.NotificationPersistenceUtil;
import com.zallador.cloudstreams.streaming.impl.client.cometd.ReplayExtension;
import com.zallador.pg.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.Promise;
import org.cometd.bayeux.server.BayeuxServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A listener subscribes over CometD to a real CometD server, the events it receives pass the duplicate check
 * and reach the listener's service by name (a custom pre-processor service, and the hand-over handler that the
 * subscriber manager registers), their states are kept in the database, its replay option goes with the
 * subscription, and a failed handshake is reported.
 */
public class CometdStreamingTest {
	static org.eclipse.jetty.server.Server cometd;
	static BayeuxServer bayeux;
	static String endpoint;
	/**
	 * Ids handed to onListenerEvent in arrival order; a blocking queue lets tests wait for them
	 * with poll timeouts.
	 */
	static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	/**
	 * Ids seen by the pre-processor service; shared by every listener and processor that calls
	 * onEvent.
	 */
	static final BlockingQueue<String> preprocessed = new LinkedBlockingQueue<>();
	/**
	 * Configs still subscribed when the class ends; tests remove the ones they disable themselves.
	 */
	static final List<ListenerNodeSubscriberConfig> subscribed = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		// The CometD server is started first so its endpoint is known before any listener config
		// is built.
		cometd = CoreStart.startCometd();
		bayeux = CoreStart.bayeux(cometd);
		endpoint = CoreStart.cometdEndpoint(cometd);

		// the package's settings keep listener events in the database (pool "CloudStreams"), not in the cluster cache
		CoreStart.start();
		// Binds the static methods below as host services under these names, which the listener
		// configs refer to.
		CoreStart.service("core.test.streaming:onEvent", CometdStreamingTest.class, "onEvent");
		CoreStart.service("core.test.streaming:onListenerEvent", CometdStreamingTest.class, "onListenerEvent");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each remaining subscription is removed before the host stops; a failure on one config is
		// swallowed so the rest and the shutdown still run.
		IChannelSubscriber sub = (IChannelSubscriber) ConfigUtil.getInstance().getBean("cometdChannelSubscriber");
		for (ListenerNodeSubscriberConfig cfg : subscribed) {
			try {
				sub.unsubscribe(cfg);
			} catch (RuntimeException e) {
				// the client is stopped first; the cluster cache it clears afterwards belongs to the gateway part
			}
		}
		Server.stop();
		cometd.stop();
	}

	/** The listener's custom pre-processor service: records the event id and lets processing go on. */
	public static IData onEvent(IData pipeline) {
		// Attributes arrive as Attribute objects keyed by name under "attributes"; only the "id"
		// value is recorded.
		IData attrs = IDataUtil.getIData(pipeline.getCursor(), "attributes");
		preprocessed.add(((Attribute) IDataUtil.get(attrs.getCursor(), "id")).getValue());
		IData out = IDataFactory.create();
		IDataUtil.put(out.getCursor(), "continue", "true");
		return out;
	}

	/** The listener's service behind the hand-over handler: the event's fields arrive in the pipeline. */
	public static IData onListenerEvent(IData pipeline) {
		// The event's fields arrive as a nested IData under "data"; its "id" is queued and the
		// pipeline goes back unchanged.
		IData data = IDataUtil.getIData(pipeline.getCursor(), "data");
		received.add(IDataUtil.getString(data.getCursor(), "id"));
		return pipeline;
	}

	/**
	 * Builds an enabled COMET listener named name, with provider name.provider at
	 * providerEndpoint. Connect and read timeouts are 10 s, backoff rises in 500 ms steps up to
	 * 2000 ms, and the maximum message size is 1 << 20 = 1048576 bytes. A required id attribute is
	 * read from /data/id on /topic/orders. No destination is set; callers add their own.
	 */
	static ListenerNodeSubscriberConfig listener(String name, String providerEndpoint, List<String> states) {
		ProviderConfig prov = new ProviderConfig();
		prov.setName(name + ".provider");
		prov.setType(ClientType.COMET);
		prov.setEndpoint(providerEndpoint);
		ConnectionConfig conn = new ConnectionConfig();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setBackoffIncrement(500);
		conn.setMaxBackoff(2000);
		conn.setMaxMessageSize(1 << 20);
		prov.setConnectionConfig(conn);
		ListenerNodeSubscriberConfig cfg = new ListenerNodeSubscriberConfig();
		cfg.setName(name);
		cfg.setEnabled(true);
		cfg.setProviderConfig(prov);
		cfg.setChannel(new DefaultChannel("/topic/orders"));
		cfg.setAttributeExtractor(new JSONAttributeExtractor(Collections.singletonList(new Attribute("id", "/data/id", true))));
		// A LinkedHashMap keeps insertion order, so the duplicate checker runs before the service
		// processor, and a repeated event never reaches onEvent.
		Map<String, Processor> pre = new LinkedHashMap<>();
		pre.put(Processor.PROCESSOR_NAME_DUPLICATE_CHECKER, new DuplicateEventChecker(name));
		pre.put("service", ProcessorFactory.getProcessor("service", "core.test.streaming:onEvent", name));
		cfg.setPreProcessors(pre);
		// Every runtime state the subscriber reports is appended to the caller's list; callers
		// that wait on it pass a CopyOnWriteArrayList because the client's threads write to it.
		cfg.setRuntimeStateCallback((SubscriberRuntimeStateContext ctx) -> states.add(ctx.getSubscriberRuntimeState()));
		return cfg;
	}

	static void publish(String id, long replayId) {
		// The message data is {id, amount: 10, event: {replayId}}, matching the /data/id and
		// /data/event/replayId paths the extractors read.
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("id", id);
		data.put("amount", 10);
		data.put("event", Collections.singletonMap("replayId", replayId));
		// getChannel returns null for a channel that does not exist, so the channel is created
		// first; the publish has no sending session and ignores its outcome.
		bayeux.createChannelIfAbsent("/topic/orders");
		bayeux.getChannel("/topic/orders").publish(null, data, Promise.noop());
	}

	@Test
	public void eventsReachTheServiceOnceAndRepeatsAreDropped() throws Exception {
		// A millisecond suffix makes the alias new on each run, so states persisted for this alias
		// by earlier runs cannot turn e1 into a duplicate.
		String alias = "core.test.streaming:orders" + System.currentTimeMillis();
		List<String> states = new java.util.concurrent.CopyOnWriteArrayList<>();
		ListenerNodeSubscriberConfig cfg = listener(alias, endpoint, states);
		// Extracts id as required and replayId as optional.
		cfg.setAttributeExtractor(new JSONAttributeExtractor(java.util.Arrays.asList(new Attribute("id", "/data/id", true),
				new Attribute("replayId", "/data/event/replayId", false))));
		EsbServiceDestination dest = new EsbServiceDestination();
		dest.setServiceName("core.test.streaming:onListenerEvent");
		dest.setRunAs("Administrator");
		cfg.getDestinations().add(dest);
		cfg.setInitAsync(false);
		// the subscriber manager registers the listener's hand-over handler on the bus and subscribes it
		SubscriberManager manager = (SubscriberManager) ConfigUtil.getInstance().getBean(SubscriberManager.BEAN_NAME);
		manager.initSubscriber(cfg);
		subscribed.add(cfg);
		// Waits up to 50 × 100 ms = 5 s for the callback to report CONNECTED.
		for (int i = 0; i < 50 && !states.contains("CONNECTED"); i++) Thread.sleep(100);
		assertTrue(states.toString(), states.contains("CONNECTED"));
		// Anything left over from other tests is cleared so it cannot satisfy the polls below.
		received.clear();
		preprocessed.clear();

		publish("e1", 1);
		assertEquals("e1", received.poll(10, TimeUnit.SECONDS));
		// the hand-over is recorded in the database; a repeat of the event is dropped
		String id1 = NotificationPersistenceUtil.getEventId(Collections.singletonMap("id", attr("e1")));
		// The state is written after delivery, so the test polls for up to 5 s; publishing the
		// repeat earlier could let it pass as new.
		for (int i = 0; i < 50 && !"HANDED_OVER_FOR_PROCESSING".equals(NotificationPersistenceUtil.getEventProcessingState(alias, id1)); i++) Thread.sleep(100);
		assertEquals("HANDED_OVER_FOR_PROCESSING", NotificationPersistenceUtil.getEventProcessingState(alias, id1));
		// The repeat of e1 is published before e2, so receiving e2 first, and then nothing within
		// 500 ms, shows the repeat was dropped.
		publish("e1", 1);
		publish("e2", 2);
		assertEquals("e2", received.poll(10, TimeUnit.SECONDS));
		assertEquals(null, received.poll(500, TimeUnit.MILLISECONDS));
		// the custom pre-processor service ran after the duplicate check, once per new event
		assertEquals(java.util.Arrays.asList("e1", "e2"), new ArrayList<>(preprocessed));
		// The test disables the listener itself and drops it from `subscribed`, so stop() does not
		// unsubscribe it again.
		manager.disableSubscriber(cfg);
		subscribed.remove(cfg);
	}

	@Test
	public void failedHandshakeIsReported() {
		List<String> states = new java.util.concurrent.CopyOnWriteArrayList<>();
		// Swapping the /cometd path for /none points the handshake at the Jetty server where no
		// CometD endpoint answers; the 3000 ms connect timeout keeps the failure short.
		ListenerNodeSubscriberConfig cfg = listener("core.test.streaming:nowhere", endpoint.replace("/cometd", "/none"), states);
		cfg.getProviderConfig().getConnectionConfig().setConnectTimeout(3000);
		IChannelSubscriber sub = (IChannelSubscriber) ConfigUtil.getInstance().getBean("cometdChannelSubscriber");
		// The config is recorded before subscribing, so stop() tries to unsubscribe it even after
		// the failure and ignores any error.
		subscribed.add(cfg);
		try {
			sub.subscribe(cfg);
			fail("subscribed to a channel without a CometD server");
		} catch (RuntimeException e) {
			assertFalse(states.toString(), states.contains("CONNECTED"));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void replayOptionBuiltByTheServiceGoesWithTheSubscription() throws Exception {
		List<Map<String, Object>> replays = new java.util.concurrent.CopyOnWriteArrayList<>();
		// The server extension records the "replay" map of every incoming meta message and returns
		// true, so no message is blocked.
		BayeuxServer.Extension recorder = new BayeuxServer.Extension() {
			@Override
			public boolean rcvMeta(org.cometd.bayeux.server.ServerSession from, org.cometd.bayeux.server.ServerMessage.Mutable message) {
				if (message.getExt() != null && message.getExt().get("replay") != null) replays.add((Map<String, Object>) message.getExt().get("replay"));
				return true;
			}
		};
		bayeux.addExtension(recorder);
		// Asks the extension service for an extension named replayExt with property ALL; its
		// extensionOutput, a map of client extensions by name, is set on the listener.
		IData in = IDataFactory.create();
		IData ext = IDataFactory.create();
		IDataUtil.put(ext.getCursor(), "name", "replayExt");
		IDataUtil.put(ext.getCursor(), "properties", "ALL");
		IDataUtil.put(in.getCursor(), "extensionInput", ext);
		IData out = Server.invoke("com.zallador.cloudstreams.streaming.impl.client.cometd.CometdExtensionProcessor:handleCometdExtension", in);
		Map<String, org.cometd.bayeux.client.ClientSession.Extension> exts =
				(Map<String, org.cometd.bayeux.client.ClientSession.Extension>) IDataUtil.get(out.getCursor(), "extensionOutput");

		ListenerNodeSubscriberConfig cfg = listener("core.test.streaming:replay" + System.currentTimeMillis(), endpoint, new ArrayList<>());
		cfg.setExtIdInstanceMap(exts);
		IChannelSubscriber sub = (IChannelSubscriber) ConfigUtil.getInstance().getBean("cometdChannelSubscriber");
		sub.subscribe(cfg);
		subscribed.add(cfg);
		// Removed once subscribe returns; the check below expects the subscription's meta messages
		// to have reached the server by then.
		bayeux.removeExtension(recorder);
		// replay option ALL is replay id -2 for the listener's channel
		assertTrue(replays.toString(), replays.stream().anyMatch(r -> Long.valueOf(-2).equals(((Number) r.get("/topic/orders")).longValue())));
	}

	/**
	 * Builds an id attribute like the ones the extractor produces, for computing event ids and
	 * calling processors directly.
	 */
	static Attribute attr(String value) {
		Attribute a = new Attribute("id", "/data/id", true);
		a.setValue(value);
		return a;
	}

	/** An event whose processing is recorded as done is a duplicate, like one handed over. */
	@Test
	public void anEventAlreadyProcessedIsDropped() throws Exception {
		// A fresh alias is marked processed with success for e9 before the checker runs; process
		// returning false means the event is dropped.
		String alias = "core.test.streaming:processed" + System.currentTimeMillis();
		Map<String, Attribute> attributes = Collections.singletonMap("id", attr("e9"));
		NotificationPersistenceUtil.persistEventProcessingState(alias, NotificationPersistenceUtil.getEventId(attributes),
				NotificationPersistenceUtil.PROCESSING_STATE_PROCESSED_WITH_SUCCESS, "");
		assertFalse(new DuplicateEventChecker(alias).process(attributes));
	}

	/** The replay option is matched whatever its case: "all" is replay id -2, as "ALL" is. */
	@Test
	@SuppressWarnings("unchecked")
	public void replayOptionInLowerCaseIsApplied() throws Exception {
		IData in = IDataFactory.create();
		IData ext = IDataFactory.create();
		IDataUtil.put(ext.getCursor(), "name", "replayExt");
		IDataUtil.put(ext.getCursor(), "properties", "all");
		IDataUtil.put(in.getCursor(), "extensionInput", ext);
		IData out = Server.invoke("com.zallador.cloudstreams.streaming.impl.client.cometd.CometdExtensionProcessor:handleCometdExtension", in);
		Map<String, org.cometd.bayeux.client.ClientSession.Extension> exts =
				(Map<String, org.cometd.bayeux.client.ClientSession.Extension>) IDataUtil.get(out.getCursor(), "extensionOutput");
		// The lower-case property gives the same replay id, -2, as upper case.
		assertEquals(Long.valueOf(-2), ((ReplayExtension) exts.get("replayExt")).getConfigReplayID());
	}

	/** A listener's processor service runs without access checks; the thread's own setting is kept for later calls. */
	@Test
	public void processorServiceKeepsTheCallersAccessCheck() {
		// Uses the thread's current invoke state or creates one, and switches access checking on
		// before the processor runs; the flag must still be on afterwards.
		InvokeState state = InvokeState.getCurrentState() == null ? InvokeState.create() : InvokeState.getCurrentState();
		state.setCheckAccess(true);
		Processor service = ProcessorFactory.getProcessor("service", "core.test.streaming:onEvent", "core.test.streaming:access");
		// The processor calls onEvent, which answers continue, so process returns true.
		assertTrue(service.process(Collections.singletonMap("id", attr("e8"))));
		assertTrue(state.needAccessCheck());
		// onEvent added e8 to the shared queue; it is removed so other tests do not see it.
		preprocessed.remove("e8");
	}
}
