/*
 * Serves a short chunked JSON stream from the JDK HttpServer on a free loopback port and runs HTTP
 * subscribers against it through the subscriber manager, with onHttpEvent gathering each part into
 * a shared buffer. Other tests cover the error for a channel path that is not a valid URI, the
 * order of a listener's pre- and post-processors, that attribute maps from one extractor are not
 * shared between events, and that ESB callback authentication configs keep separate providers. A
 * subscriber that fails to start is saved disabled into the package's streaming config.xml, so its
 * bytes are read before the tests and written back at the end.
 */
package com.zallador.cloudstreams.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.CoreStart;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.cloudstreams.streaming.api.config.AuthnConfig;
import com.zallador.cloudstreams.streaming.api.config.AuthnType;
import com.zallador.cloudstreams.streaming.api.config.ConnectionConfig;
import com.zallador.cloudstreams.streaming.api.config.EsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.ProviderConfig;
import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;
import com.zallador.cloudstreams.streaming.api.config.listener.ListenerNodeSubscriberConfig;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.AttributeExtractor;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.AttributeExtractorFactory;
import com.zallador.cloudstreams.streaming.api.config.listener.event.processor.Processor;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.zallador.cloudstreams.streaming.impl.SubscriberManager;
import com.zallador.pg.util.ConfigUtil;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Over HTTP streaming: a subscriber reads a streamed HTTP response and each part reaches its service. */
public class HttpStreamingTest {
	static HttpServer stream;
	/**
	 * A StringBuffer because service threads append while the test thread reads it.
	 */
	static final StringBuffer received = new StringBuffer();
	/**
	 * Kept in a field so stop() disables the subscriber even when the assertion fails.
	 */
	static SubscriberConfig cfg;
	static java.nio.file.Path configFile;
	static byte[] config;

	@BeforeClass
	public static void start() throws Exception {
		stream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request gets a 200 with length 0, which the JDK server sends as a chunked body of
		// unknown length. The two newline-terminated parts are each flushed and followed by a 200
		// ms pause so they go out separately, and closing the stream ends the response.
		stream.createContext("/stream", ex -> {
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(200, 0);
			try (OutputStream os = ex.getResponseBody()) {
				for (String part : new String[] { "{\"id\":\"h1\"}\n", "{\"id\":\"h2\"}\n" }) {
					os.write(part.getBytes(StandardCharsets.UTF_8));
					os.flush();
					Thread.sleep(200);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
		});
		stream.start();
		CoreStart.start();
		// a subscriber that fails to start is saved disabled into the package's streaming configuration: kept as shipped
		configFile = java.nio.file.Paths.get(ConfigUtil.getInstance().getPackageConfigPath(), "resources", "streaming", "config.xml");
		config = java.nio.file.Files.readAllBytes(configFile);
		CoreStart.service("core.test.streaming:onHttpEvent", HttpStreamingTest.class, "onHttpEvent");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The subscriber is disabled before the host stops, and the saved config bytes are written
		// back last, after the host is down.
		if (cfg != null) ((SubscriberManager) ConfigUtil.getInstance().getBean(SubscriberManager.BEAN_NAME)).disableSubscriber(cfg);
		Server.stop();
		stream.stop(0);
		java.nio.file.Files.write(configFile, config);
	}

	/** The subscriber's service: the streamed part arrives under <subscriber>/message/response.data. */
	public static IData onHttpEvent(IData pipeline) {
		// Takes the first pipeline entry whatever its key, then the "response.data" string of its
		// "message" record; an empty pipeline adds nothing.
		IDataCursor c = pipeline.getCursor();
		if (c.first()) {
			IData msg = IDataUtil.getIData(((IData) c.getValue()).getCursor(), "message");
			received.append(IDataUtil.getString(msg.getCursor(), "response.data"));
		}
		return pipeline;
	}

	@Test
	public void streamedPartsReachTheService() throws Exception {
		ConnectionConfig conn = new ConnectionConfig();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		// The 10 s read timeout is well above the roughly 400 ms the stream takes to send both
		// parts.
		cfg = subscriber("core.test.http", stream.getAddress().getPort(), conn, "core.test.streaming:onHttpEvent");
		((SubscriberManager) ConfigUtil.getInstance().getBean(SubscriberManager.BEAN_NAME)).initSubscriber(cfg);
		// Waits up to 30 s on the monotonic nanoTime clock for h2, which comes last, then checks
		// both parts arrived.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (System.nanoTime() < end && !received.toString().contains("h2")) Thread.sleep(100);
		assertTrue(received.toString(), received.toString().contains("{\"id\":\"h1\"}") && received.toString().contains("{\"id\":\"h2\"}"));
	}

	/** A subscriber <name>.subscriber of JSON parts at /stream of the HTTP provider <name>.provider on this machine's port, handing them to the service. */
	public static SubscriberConfig subscriber(String name, int port, ConnectionConfig conn, String service) {
		ProviderConfig prov = new ProviderConfig();
		prov.setName(name + ".provider");
		prov.setType(ClientType.HTTP);
		prov.setEndpoint("http://127.0.0.1:" + port);
		prov.setConnectionConfig(conn);
		SubscriberConfig cfg = new SubscriberConfig();
		cfg.setName(name + ".subscriber");
		cfg.setEnabled(true);
		cfg.setInitAsync(false);
		cfg.setProviderConfig(prov);
		DefaultChannel channel = new DefaultChannel("/stream");
		channel.setContentType("application/json");
		channel.setEntity("");
		cfg.setChannel(channel);
		EsbServiceDestination dest = new EsbServiceDestination();
		dest.setServiceName(service);
		dest.setRunAs("Administrator");
		cfg.getDestinations().add(dest);
		return cfg;
	}

	/** A subscriber whose endpoint is no valid URI fails with that error (0103.0070), not with one from stopping the request it never made. */
	@Test
	public void aBadEndpointIsTheErrorReported() throws Exception {
		// The provider endpoint is valid; only the space in the channel path "/str eam" makes the
		// request URI invalid.
		ProviderConfig prov = new ProviderConfig();
		prov.setName("core.test.http.bad");
		prov.setType(ClientType.HTTP);
		prov.setEndpoint("http://127.0.0.1:" + stream.getAddress().getPort());
		SubscriberConfig bad = new SubscriberConfig();
		bad.setName("core.test.http.bad");
		bad.setEnabled(true);
		bad.setProviderConfig(prov);
		bad.setChannel(new DefaultChannel("/str eam"));
		try {
			((SubscriberManager) ConfigUtil.getInstance().getBean(SubscriberManager.BEAN_NAME)).initSubscriber(bad);
			fail("the subscriber started");
		} catch (RuntimeException e) {
			Throwable c = e;
			while (c.getCause() != null && !(c instanceof ConnectionException)) c = c.getCause();
			assertTrue(String.valueOf(c), c instanceof ConnectionException && c.getMessage().contains("/str eam"));
		}
	}

	/** A listener's pre-processors run before its service and its post-processors after it. */
	@Test
	public void postProcessorsRunAfterThePreProcessors() throws Exception {
		List<String> ran = new CopyOnWriteArrayList<>();
		ConnectionConfig conn = new ConnectionConfig();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		SubscriberConfig plain = subscriber("core.test.http.post", stream.getAddress().getPort(), conn, "core.test.streaming:onHttpEvent");
		// The listener reuses the plain subscriber's name, provider, channel and destinations, so
		// it reads the same stream and calls the same service.
		ListenerNodeSubscriberConfig listener = new ListenerNodeSubscriberConfig();
		listener.setName(plain.getName());
		listener.setEnabled(true);
		listener.setInitAsync(false);
		listener.setProviderConfig(plain.getProviderConfig());
		listener.setChannel(plain.getChannel());
		listener.getDestinations().addAll(plain.getDestinations());
		listener.setPreProcessors(Collections.singletonMap("pre", recorder("pre", ran)));
		listener.setPostProcessors(Collections.singletonMap("post", recorder("post", ran)));
		SubscriberManager manager = (SubscriberManager) ConfigUtil.getInstance().getBean(SubscriberManager.BEAN_NAME);
		manager.initSubscriber(listener);
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (System.nanoTime() < end && ran.size() < 2) Thread.sleep(100);
		manager.disableSubscriber(listener);
		assertEquals(Arrays.asList("pre", "post"), ran.subList(0, Math.min(2, ran.size())));
	}

	/** The attributes extracted from an event are its own: a later event of the same listener changes none of them. */
	@Test
	public void eachEventKeepsItsOwnAttributes() throws Exception {
		AttributeExtractor extractor = AttributeExtractorFactory.getExtractor("json", Arrays.asList(new Attribute("id", "/id", true)));
		Map<String, Attribute> first = extractor.extract("{\"id\":\"1\"}");
		// The result of the second extraction is discarded; only the first map is checked for
		// changes.
		extractor.extract("{\"id\":\"2\"}");
		assertEquals("1", first.get("id").getValue());
	}

	/** Each streaming authentication of type ESB_CALLBACK gets a provider of its own: a second one, for another service, leaves the first calling its service. */
	@Test
	public void eachEsbCallbackAuthenticationCallsItsOwnService() throws Exception {
		CoreStart.service("core.test.streaming:authnA", HttpStreamingTest.class, "authnA");
		CoreStart.service("core.test.streaming:authnB", HttpStreamingTest.class, "authnB");
		AuthnConfig a = new AuthnConfig(), b = new AuthnConfig();
		a.setType(AuthnType.ESB_CALLBACK);
		a.setEsbService("core.test.streaming:authnA");
		b.setType(AuthnType.ESB_CALLBACK);
		b.setEsbService("core.test.streaming:authnB");
		// The first provider is taken before the second config's provider is obtained and used; if
		// they were shared, it would answer "Bearer b".
		IAuthnProvider<?> first = a.getAuthnProvider();
		assertEquals("Bearer b", b.getAuthnProvider().getAuthorizationHeader(null));
		assertEquals("Bearer a", first.getAuthorizationHeader(null));
	}

	/**
	 * Callback services return the header value under "authorization.header".
	 */
	public static IData authnA(IData pipeline) {
		IDataUtil.put(pipeline.getCursor(), "authorization.header", "Bearer a");
		return pipeline;
	}

	public static IData authnB(IData pipeline) {
		IDataUtil.put(pipeline.getCursor(), "authorization.header", "Bearer b");
		return pipeline;
	}

	/**
	 * Records its name on every call and always returns true, so processing goes on to the next
	 * step.
	 */
	static Processor recorder(String name, List<String> ran) {
		return new Processor() {
			public String getName() {
				return name;
			}

			public boolean process(Map<String, Attribute> attributes) {
				ran.add(name);
				return true;
			}
		};
	}
}
