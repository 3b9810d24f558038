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
import com.zallador.cloudstreams.streaming.api.config.listener.ListenerNodeSubscriberConfig;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.zallador.cloudstreams.utils.retry.IRetryAlgorithm;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ListenerNodeCache;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the logic related to subscribing to a channel. A {@link IChannelSubscriber} is responsible
 * for translating subscriber configuration to streaming client options and creating clients, 
 * which are kept per subscriber name.
 * 
 * @see IStreamingClient
 * @see IChannelSubscriber
 * 
 * @param <C> the type of {@link IStreamingClient} that is being supplied by this {@link IChannelSubscriber}
 * @param <P> the type of {@link ClientProvider} that is being used by this {@link IChannelSubscriber}.
 * 
 */
public abstract class AbstractChannelSubscriber<C extends IStreamingClient, P extends ClientProvider<C>> implements IChannelSubscriber, ICloudStreamsLogger
{
	protected IRetryAlgorithm retryAlgorithm;
	/**
	 * One client per subscriber name; the name is the only key, so two configs sharing a name
	 * share a client.
	 */
	protected Map<String, C> clients = new ConcurrentHashMap<>();
	protected P clientProvider;
	
	/**
	 * Used only by subclasses.
	 */
	protected AbstractChannelSubscriber()
	{

	}

	/**
	 * Sets the retry algorithm to be used by the streaming clients
	 * 
	 * @param retryAlgorithm Used to provide different kinds of retry mechanisms
	 */
	public void setRetryAlgorithm(IRetryAlgorithm retryAlgorithm) 
	{
		this.retryAlgorithm = retryAlgorithm;
	}

	/**
	 * Sets the client provider to be used by the streaming client. The {@link ClientProvider} is responsible
	 * for creating clients.
	 * 
	 * @param clientProvider the client provider to be used to create clients
	 */
	public void setClientProvider(P clientProvider) 
	{
		this.clientProvider = clientProvider;
	}

	/**
	 * Gets the client for the given subscriber configuration. If an instance already exists, 
	 * it will be returned.
	 * 
	 * @param config {@link SubscriberConfig} object with subscriber configurations
	 * @return a client instance based on the given config
	 * 
	 * @see #createClient(ClientOptions)
	 */
	protected C getClient(SubscriberConfig config)
	{
		String name = config.getName();

		// A client is built only on the first request for a name. Later calls with a changed
		// config under the same name get the existing client back unchanged until unsubscribe
		// removes it.
		if (!clients.containsKey(name))
		{
			clients.put(name, createClient(getClientOptions(config)));
		}

		return clients.get(name);
	}
	
	/**
	 * Gets the client for the given subscriber name.
	 * 
	 * @param subscriber Name of the subscriber to use
	 * @return a client instance with the given name, if one exists, and {@code null} otherwise
	 */
	protected C getClient(String subscriber)
	{
		return clients.get(subscriber);
	}
	
	/**
	 * Creates an {@link IStreamingClient} using the {@link ClientOptions} given.
	 * 
	 * @param options {@link ClientOptions} containing the configurations needed to create the client
	 * @return a client instance based on the given config
	 */
	protected C createClient(ClientOptions options) 
	{
		// clientProvider must be set before the first client is created, or this throws
		// NullPointerException.
		return clientProvider.getClient(options);
	}

	@Override
	public void unsubscribe(SubscriberConfig cfg) 
	{
		if (cfg != null) 
		{
			String name = cfg.getName();
			
			// Removing before stopping means a later getClient for this name builds a fresh client
			// instead of returning the stopping one. An unknown name skips the stop but still goes
			// through the cache cleanup below.
			C client = clients.remove(name);
			if (client != null) 
			{
				streamingLogger.info("0103.0037", name);
				client.stop();
			}
			
			// Remove potential mapping subscriberName: nodeUID in the cache
			ListenerNodeCache listenerNodeCache = CacheManager.inst().getListenerNodeCache();
			if (listenerNodeCache != null)
			{
				String primarySubscriberNodeUid = listenerNodeCache.getNodeUID(name);
				// Only a mapping that points at the local member is removed; a mapping owned by
				// another node is left alone. A missing mapping (null) never equals the local UID,
				// so nothing is removed.
				if (CacheManager.inst().getLocalMemberUid().equals(primarySubscriberNodeUid))
				{
					listenerNodeCache.removeNodeUID(name);
					streamingLogger.info("0103.0094", new String[]{primarySubscriberNodeUid, name});
				}
				
			}
		}
	}
	
	/**
	 * Gets {@link ClientOptions} with subscriber config. Used to create a new 
	 * {@code StreamingClient}
	 * 
	 * @param subCfg A {@link SubscriberConfig} object with individual subscriber information
	 * @return A new {@link ClientOptions} instance based on the given inputs
	 */
	protected ClientOptions getClientOptions(SubscriberConfig subCfg)  
	{
		// Requires a non-null provider config, provider endpoint, channel and channel endpoint;
		// any of these being null throws NullPointerException.
		ClientOptions opts = new ClientOptions();
		opts.setAsyncRequest(subCfg.isInitAsync());
		opts.setRetryAlgorithm(retryAlgorithm);
		ProviderConfig provCfg = subCfg.getProviderConfig();
		opts.setNotifyMetaEvents(provCfg.isNotifyMetaEvents());
		opts.setSubscriberName(subCfg.getName());

		// Check if endpoint ends or starts with slash and decide if to add one, remove one, or do nothing.
		String provEp = provCfg.getEndpoint();
		String chEp = subCfg.getChannel().getEndpoint();
		// Joins the two parts with exactly one slash: "base/" + "/ch" gives "base/ch", "base" +
		// "ch" gives "base/ch", and mixed forms are joined unchanged. A channel endpoint of just
		// "/" with "base/" gives "base/".
		if (provEp.endsWith("/") && chEp.startsWith("/")) 
		{
			// Both have a slash: drop the channel's leading one
			chEp = chEp.length() > 1 ? chEp.substring(1) : "";
		} 
		else if (!provEp.endsWith("/") && !chEp.startsWith("/")) 
		{
			// Neither has a slash: add one between them
			chEp = "/" + chEp;
		}

		String streamingEndpoint = provEp + chEp;
		try 
		{
			// The URI is built only to check syntax and then discarded. A malformed endpoint is
			// reported as a ConnectionException carrying message 0103.0070 with the joined
			// endpoint.
			new URI(streamingEndpoint);
		} 
		catch (URISyntaxException e) 
		{
			Object[] params = new Object[1];
			params[0] = streamingEndpoint; 
			
			String msg = STREAMING_LOG_RES.newMessage("0103.0070", params).getMessage();
			throw new ConnectionException(msg);
		}

		opts.setEndpoint(streamingEndpoint);
		
		opts.setChannel(subCfg.getChannel());
		opts.setApiVersion(provCfg.getApiVersion());
		ConnectionConfig connCfg = provCfg.getConnectionConfig();
		// Without a connection config, timeouts, backoff, message size, debug, authentication and
		// proxy are not set on the options here.
		if (connCfg != null) 
		{
			opts.setConnectTimeout(connCfg.getConnectTimeout());
			opts.setReadTimeout(connCfg.getReadTimeout());
			opts.setBackoffIncrement(connCfg.getBackoffIncrement());
			opts.setMaxBackoff(connCfg.getMaxBackoff());
			opts.setMaxMessageSize(connCfg.getMaxMessageSize());
			opts.setDebugEnabled(connCfg.isDebugEnabled());

			AuthnConfig authnCfg = connCfg.getAuthnConfig();
			if (authnCfg != null)
				opts.setAuthnProvider(authnCfg.getAuthnProvider());
			
			ProxyConfig proxyCfg = connCfg.getProxyConfig();
			if (proxyCfg != null) {
				opts.setProxyConfig(proxyCfg);
			}
		}

		SSLConfig sslCfg = provCfg.getSslConfig();
		if (sslCfg != null) 
		{
			opts.setSslConfig(sslCfg);
		}
		
		// Add the ListenerNodeSubscriberConfig elements, attribute extractor, processors and external ID for instances if any
		if (subCfg instanceof ListenerNodeSubscriberConfig) {
			ListenerNodeSubscriberConfig lnSubscriberConfig = (ListenerNodeSubscriberConfig) subCfg;
			opts.setEventAttributeExtractor(lnSubscriberConfig.getAttributeExtractor());
			opts.setEventPreProcessors(lnSubscriberConfig.getPreProcessors());
			opts.setEventPostProcessors(lnSubscriberConfig.getPostProcessors());
			opts.setExtIdInstanceMap(lnSubscriberConfig.getExtIdInstanceMap());
			opts.setRuntTimeVarMap(lnSubscriberConfig.getRuntTimeVarMap());
			opts.setRuntimeStateCallback(lnSubscriberConfig.getRuntimeStateCallback());
		}
		
		// The error destination is stored under a plain string key, so any reader must use the
		// same "errorCallbackConfig" key.
		opts.put("errorCallbackConfig", subCfg.getErrorEventESBServiceDestination());
		return opts;
	}
}
