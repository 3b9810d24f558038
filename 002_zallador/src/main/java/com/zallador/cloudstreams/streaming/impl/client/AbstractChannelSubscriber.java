/*
 * Base for channel subscribers that keeps one streaming client per subscriber name and builds each
 * client's options from the subscriber and provider configuration. getClient creates a client
 * lazily through the injected provider, passing options from getClientOptions, and reuses it on
 * later calls. unsubscribe removes the client from the map and stops it. The retry algorithm and
 * client provider are set through setters and must be in place before getClient runs, because
 * getClientOptions copies the retry algorithm and createClient calls the provider.
 */
package com.zallador.cloudstreams.streaming.impl.client;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.ClientProvider;
import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.client.IChannelSubscriber;
import com.zallador.cloudstreams.streaming.api.client.IStreamingClient;
import com.zallador.cloudstreams.streaming.api.config.AuthnConfig;
import com.zallador.cloudstreams.streaming.api.config.ConnectionConfig;
import com.zallador.cloudstreams.streaming.api.config.ProviderConfig;
import com.zallador.cloudstreams.streaming.api.config.ProxyConfig;
import com.zallador.cloudstreams.streaming.api.config.SSLConfig;
import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.zallador.cloudstreams.utils.retry.IRetryAlgorithm;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stream data from a de/regisered channel.
 */
public abstract class AbstractChannelSubscriber<C extends IStreamingClient, P extends ClientProvider<C>> implements
        IChannelSubscriber, ICloudStreamsLogger {
	protected IRetryAlgorithm retryAlgorithm;
	/**
	 * Keyed by SubscriberConfig name; an entry exists from the first getClient call until
	 * unsubscribe removes it.
	 */
	protected Map<String, C> clients = new ConcurrentHashMap<String, C>();
	protected P clientProvider;

	protected AbstractChannelSubscriber() {
	}

	public void setRetryAlgorithm(IRetryAlgorithm retryAlgorithm) {
		this.retryAlgorithm = retryAlgorithm;
	}

	public void setClientProvider(P clientProvider) {
		this.clientProvider = clientProvider;

	}

	/**
	 * If getClientOptions throws a ConnectionException for a bad endpoint, nothing is put in the
	 * map, so the next call tries again.
	 */
	protected C getClient(SubscriberConfig config) {
		String name = config.getName();
		if (!clients.containsKey(name)) {
			clients.put(name, createClient(getClientOptions(config)));
		}
		return clients.get(name);
	}

	protected C createClient(ClientOptions options) {
		return clientProvider.getClient(options);
	}

	/**
	 * @see com.zallador.cloudstreams.streaming.api.client.IChannelSubscriber#unsubscribe(com.zallador.cloudstreams.streaming.api.config.SubscriberConfig)
	 */
	@Override
	public void unsubscribe(SubscriberConfig cfg) {
		// A null config, or a name with no cached client, does nothing; the log entry and stop
		// happen only for a client that was actually removed.
		if (cfg != null) {
			String name = cfg.getName();
			C client = clients.remove(name);
			if (client != null) {
				streamingLogger.info("0103.0037", name);
				client.stop();
			}
		}
	}

	protected ClientOptions getClientOptions(SubscriberConfig subCfg) {
		ClientOptions opts = new ClientOptions();
		opts.setAsyncRequest(subCfg.isInitAsync());
		opts.setRetryAlgorithm(retryAlgorithm);

		ProviderConfig provCfg = subCfg.getProviderConfig();
		opts.setNotifyMetaEvents(provCfg.isNotifyMetaEvents());
		opts.setSubscriberName(subCfg.getName());

		// validate endpoint of subscriber.
		String provEp = provCfg.getEndpoint();
		String chEp = subCfg.getChannel().getEndpoint();

		if (provEp.endsWith("/") && chEp.startsWith("/")) {
			chEp = chEp.length() > 1 ? chEp.substring(1) : "";
		} else if (!provEp.endsWith("/") && !chEp.startsWith("/")) {
			chEp = "/" + chEp;
		}

		String streamingEndpoint = provEp + chEp;

		// The URI is built only to check the syntax; a failure is rethrown as ConnectionException
		// with the endpoint in the message.
		try {
			new URI(streamingEndpoint);
		} catch (URISyntaxException e) {
			String msg = STREAMING_LOG_RES.newMessage("0103.0070", new Object[] { streamingEndpoint })
			        .getMessage();
			throw new ConnectionException(msg, e);
		}

		opts.setEndpoint(streamingEndpoint);
		opts.setChannel(subCfg.getChannel());
		opts.setApiVersion(provCfg.getApiVersion());

		// Timeouts, backoff, message size, debug, authentication and proxy settings are copied
		// only when a connection config exists; otherwise the ClientOptions defaults stay.
		ConnectionConfig connCfg = provCfg.getConnectionConfig();
		if (connCfg != null) {
			opts.setConnectTimeout(connCfg.getConnectTimeout());
			opts.setReadTimeout(connCfg.getReadTimeout());
			opts.setBackoffIncrement(connCfg.getBackoffIncrement());
			opts.setMaxBackoff(connCfg.getMaxBackoff());
			opts.setMaxMessageSize(connCfg.getMaxMessageSize());
			opts.setDebugEnabled(connCfg.isDebugEnabled());

			AuthnConfig authnCfg = connCfg.getAuthnConfig();
			if (authnCfg != null) {
				opts.setAuthnProvider(authnCfg.getAuthnProvider());
			}

			ProxyConfig proxyCfg = connCfg.getProxyConfig();

			if (proxyCfg != null) {
				opts.setProxyConfig(proxyCfg);
			}
		}

		SSLConfig sslCfg = provCfg.getSslConfig();
		if (sslCfg != null) {
			opts.setSslConfig(sslCfg);
		}
		return opts;
	}

}
