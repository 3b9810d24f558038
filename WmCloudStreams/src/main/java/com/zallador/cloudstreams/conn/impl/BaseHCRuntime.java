package com.zallador.cloudstreams.conn.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.http.config.SocketConfig;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * Base of the local HTTP providers that stand in for a back end: an HTTP server on a free port of
 * the loopback interface, to which request handlers are registered by path pattern, and a count of
 * the service calls it served.
 */
public abstract class BaseHCRuntime {

	/**
	 * The local server. It starts with the first registered handler and stops when the last one
	 * is removed.
	 */
	protected final LocalServer localServer = new LocalServer();

	/**
	 * Calls served; subclasses count them.
	 */
	protected int serviceInvocationCount = 0;

	protected BaseHCRuntime() {
	}

	public LocalServer getLocalServer() {
		return localServer;
	}

	public int getServiceInvocationCount() {
		return serviceInvocationCount;
	}

	/**
	 * The address of the local server, e.g. http://127.0.0.1:50123; the server is started if it is
	 * not running.
	 */
	public URL getProviderURL() throws MalformedURLException {
		localServer.start();
		return new URL("http", localServer.getHost(), localServer.getPort(), "");
	}

	/**
	 * The endpoint under which the provider serves its root.
	 */
	public abstract URL getRootEndpoint() throws MalformedURLException;

	/**
	 * An HTTP server with a registry of request handlers by path pattern (e.g. "/cloudstreams/*").
	 */
	public static class LocalServer {
		private final UriHttpRequestHandlerMapper mapper = new UriHttpRequestHandlerMapper();
		private final java.util.Set<String> patterns = new java.util.LinkedHashSet<String>();
		private HttpServer server;

		public synchronized void register(String pattern, HttpRequestHandler handler) {
			// A trailing "/" pattern also serves the paths below it.
			mapper.register(pattern, handler);
			patterns.add(pattern);
			if (pattern.endsWith("/")) {
				mapper.register(pattern + "*", handler);
				patterns.add(pattern + "*");
			}
			start();
		}

		public synchronized void unregister(String pattern) {
			mapper.unregister(pattern);
			patterns.remove(pattern);
			if (pattern.endsWith("/")) {
				mapper.unregister(pattern + "*");
				patterns.remove(pattern + "*");
			}
			if (patterns.isEmpty()) {
				stop();
			}
		}

		/**
		 * Removes every handler and stops the server.
		 */
		public synchronized void unregisterAll() {
			for (String pattern : patterns) {
				mapper.unregister(pattern);
			}
			patterns.clear();
			stop();
		}

		public synchronized void start() {
			if (server != null) {
				return;
			}
			try {
				InetAddress loopback = InetAddress.getLoopbackAddress();
				HttpServer s = ServerBootstrap.bootstrap().setLocalAddress(loopback).setListenerPort(0)
						.setSocketConfig(SocketConfig.custom().setSoTimeout(15000).build()).setHandlerMapper(mapper)
						.create();
				s.start();
				server = s;
			} catch (IOException e) {
				throw new IllegalStateException("Cannot start the local server", e);
			}
		}

		public synchronized void stop() {
			if (server != null) {
				server.shutdown(1, TimeUnit.SECONDS);
				server = null;
			}
		}

		public synchronized String getHost() {
			return server.getInetAddress().getHostAddress();
		}

		public synchronized int getPort() {
			return server.getLocalPort();
		}
	}
}
