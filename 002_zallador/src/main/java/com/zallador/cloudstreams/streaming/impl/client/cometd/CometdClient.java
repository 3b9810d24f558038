/*
 * Adapts a CometD BayeuxClient over a Jetty HTTP long-polling transport to the streaming client
 * contract. handshake calls configure, which starts the Jetty client, builds a transport that adds
 * cookie and Authorization headers to each request, creates a fresh Bayeux client and attaches
 * listeners for all meta channels. It then waits for the connected state. The handshake listener
 * re-sends a ChannelSubscribeRequest for the configured channel, and send hands each request to
 * its invoke method. Transport failures reach onClientFailure, which refreshes the authentication
 * provider on a 401. stop disconnects, aborts if needed and stops the Jetty client.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.streaming.api.client.ClientOptions;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.ICredential;
import com.zallador.cloudstreams.streaming.api.client.security.IUsernameCredential;
import com.zallador.cloudstreams.streaming.api.events.ConnectionEvent;
import com.zallador.cloudstreams.streaming.api.events.HandshakeEvent;
import com.zallador.cloudstreams.streaming.api.events.MetaSubscriptionEvent;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.zallador.cloudstreams.streaming.api.exceptions.StreamingException;
import com.zallador.cloudstreams.streaming.impl.client.AbstractClient;
import com.zallador.cloudstreams.streaming.impl.client.http.jetty.JettyHttpClient;
import com.zallador.cloudstreams.streaming.impl.client.http.jetty.JettyRequestInfo;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.cometd.bayeux.Message;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Wrapper of org.cometd.client.BayeuxClient that satisfies the
 * {@link com.zallador.cloudstreams.streaming.api.client.IStreamingClient} contract.
 */
public class CometdClient extends AbstractClient<AbstractCometRequest> {
	public static final String HEADER_AUTHZ = "Authorization";

	/**
	 * Created once per client instance; configure starts it for every handshake and stop stops it.
	 */
	JettyHttpClient jettyClient;
	/**
	 * Replaced by each configure call and set to null by stop once it was connected or still not
	 * disconnected.
	 */
	BayeuxClient bayeuxClient;

	public CometdClient(ClientOptions opts) {
		super(opts);
		jettyClient = new JettyHttpClient(opts);
	}

	/**
	 * @see com.zallador.cloudstreams.streaming.api.client.IStreamingClient#stop()
	 */
	@Override
	public void stop() throws ConnectionException {
		streamingLogger.debug("0103.0052");
		// Gives the server up to 15 seconds to acknowledge the disconnect; a client still not
		// disconnected after that is aborted.
		if (bayeuxClient != null && (bayeuxClient.isConnected() || !bayeuxClient.isDisconnected())) {
			bayeuxClient.disconnect(15000L);
			if (!bayeuxClient.isDisconnected()) {
				bayeuxClient.abort();
			}
			bayeuxClient = null;
		}

		// Runs even when there is no Bayeux client, so calling stop after a failed handshake still
		// releases the HTTP client.
		jettyClient.stop();
	}

	/**
	 * Handshake, waiting up to the configured connect timeout.
	 */
	public void handshake() throws ConnectionException {
		handshake(getClientOpts().getConnectTimeout());
	}

	/**
	 * Handshake and wait for the client to reach the connected state.
	 */
	public void handshake(long waitTimeInMs) throws ConnectionException {
		streamingLogger.debug("0103.0053");
		// Ends any session of a previous Bayeux client before it is replaced.
		if (bayeuxClient != null && !bayeuxClient.isDisconnected()) {
			bayeuxClient.disconnect(15000L);
			if (!bayeuxClient.isDisconnected()) {
				bayeuxClient.abort();
			}
		}
		configure();
		boolean isConnected = false;
		if (bayeuxClient != null) {
			bayeuxClient.handshake();
			// waitFor returns false when the connected state is not reached in time; with a wait
			// of 5000 ms and no connection, the caller gets a ConnectionException naming 5000 and
			// the endpoint.
			isConnected = bayeuxClient.waitFor(waitTimeInMs, BayeuxClient.State.CONNECTED);
		}
		// Also reached when initBayeuxClient could not parse the endpoint and no Bayeux client
		// exists; stop runs first so the HTTP client is not left started.
		if (!isConnected) {
			stop();
			String errMsg = STREAMING_LOG_RES.newMessage("0103.0041", new Object[] { waitTimeInMs,
					getClientOpts().getEndpoint() }).getMessage();
			throw new ConnectionException(errMsg);
		}
	}

	/**
	 * @see com.zallador.cloudstreams.streaming.api.client.IStreamingClient#send(com.zallador.cloudstreams.streaming.api.client.request.IStreamingRequest)
	 */
	@Override
	public void send(AbstractCometRequest request) throws StreamingException {
		try {
			if (request != null) {
				request.invoke(this);
			}
		} catch (Exception e) {
			// Any failure inside invoke, including runtime exceptions from the Bayeux calls,
			// reaches the caller as StreamingException.
			throw new StreamingException(e);
		}
	}

	/**
	 * Meta events are posted to the bus only when notifyMetaEvents is set, but the handshake
	 * listener also gets this client, so every handshake message triggers a new subscription
	 * request whatever the flag says.
	 */
	private void registerMetaChannelListeners(String subscriber, MetaChannel... channels) {
		boolean logMeta = clientOpts.isNotifyMetaEvents();
		if (channels != null) {
			for (MetaChannel channel : channels) {
				String channelId = channel.getChannelId();
				switch (channel) {
				case HANDSHAKE:
					addChannelMessageListener(channelId, new ChannelMessageListener(new HandshakeEvent(subscriber), bus,
							this, logMeta));
					break;
				case CONNECT:
					addChannelMessageListener(channelId,
							new ChannelMessageListener(new ConnectionEvent(subscriber, false), bus, logMeta));
					break;
				case DISCONNECT:
					addChannelMessageListener(channelId,
							new ChannelMessageListener(new ConnectionEvent(subscriber, true), bus, logMeta));
					break;
				case SUBSCRIBE:
					addChannelMessageListener(channelId,
							new ChannelMessageListener(new MetaSubscriptionEvent(subscriber, false), bus, logMeta));
					break;
				case UNSUBSCRIBE:
					addChannelMessageListener(channelId,
							new ChannelMessageListener(new MetaSubscriptionEvent(subscriber, true), bus, logMeta));
					break;
				default:
					break;
				}
			}
		}
	}

	private void addChannelMessageListener(String channelId, ChannelMessageListener listener) {
		// Relies on bayeuxClient having just been assigned; this is only called from
		// initBayeuxClient after construction.
		bayeuxClient.getChannel(channelId).addListener(listener);
	}

	/**
	 * Start the http client and set up the long polling transport and the
	 * bayeux client.
	 */
	protected void configure() {
		Map<String, Object> options = new HashMap<String, Object>();

		final IAuthnProvider<? extends ICredential> authnProvider = clientOpts.getAuthnProvider();
		jettyClient.start();

		// customize runs for every outgoing HTTP request, so cookies and the authorization header
		// are read fresh each time rather than once per handshake.
		LongPollingTransport transport = new LongPollingTransport(options, jettyClient.getHttpClient()) {
			@Override
			protected void customize(Request request) {
				super.customize(request);
				CookieStore cookieStore = getCookieStore();
				if (cookieStore != null) {
					StringBuilder builder = new StringBuilder();
					// Cookies are joined as "a=1; b=2" into one Cookie header; with an empty store
					// no header is added.
					for (HttpCookie cookie : cookieStore.getCookies()) {
						if (builder.length() > 0) {
							builder.append("; ");
						}
						builder.append(cookie.toString());
					}
					if (builder.length() > 0) {
						request.header(HttpHeader.COOKIE, builder.toString());
					}
				}

				if (authnProvider != null) {
					// Asked per request, so a provider refreshed after a 401 supplies a new header
					// on the next poll without reconfiguring the client.
					String authzHdr = authnProvider.getAuthorizationHeader(new JettyRequestInfo(request));
					if (StringUtils.isNotEmpty(authzHdr)) {
						request.header(HttpHeader.AUTHORIZATION, authzHdr);
					}
				}
			}
		};

		transport.setOption("maxMessageSize", clientOpts.getMaxMessageSize());

		initBayeuxClient(transport);

		// Username stays "" unless the provider's credential is a username credential.
		if (clientOpts.isUseCookies()) {
			String username = "";
			if (authnProvider != null) {
				ICredential credential = authnProvider.getCredential();
				if (credential instanceof IUsernameCredential) {
					IUsernameCredential cred = (IUsernameCredential) credential;
					username = cred.getUsername();
				}
			}
			establishCookies(bayeuxClient, username, clientOpts.getSessionId());
		}
	}

	protected void initBayeuxClient(LongPollingTransport transport) {
		try {
			// Parsing as a URL rejects endpoints that passed the URI check but have no known
			// protocol; the error is logged instead of thrown.
			String url = new URL(clientOpts.getEndpoint()).toExternalForm();
			streamingLogger.debug("0103.0009", url);

			// The override keeps the library's own failure handling and then adds the
			// authentication refresh.
			bayeuxClient = new BayeuxClient(url, transport) {
				@Override
				public void onFailure(Throwable x, List<? extends Message> messages) {
					super.onFailure(x, messages);
					onClientFailure(x, messages);
				}
			};

			// Backoff values control how long the Bayeux client waits between reconnect attempts
			// after failures.
			bayeuxClient.setOption("backoffIncrement", clientOpts.getBackoffIncrement());
			bayeuxClient.setOption("maxBackoff", clientOpts.getMaxBackoff());

			// register for meta channels.
			registerMetaChannelListeners(clientOpts.getSubscriberName(), MetaChannel.values());
		} catch (MalformedURLException e) {
			streamingLogger.error("0103.0010", e);
		}
	}

	/**
	 * Handle exceptions from the bayeux client here.
	 *
	 * @param t
	 *            - throwable generated
	 * @param messages
	 *            - bayeux messages (if any)
	 */
	protected void onClientFailure(Throwable t, List<? extends Message> messages) {
		streamingLogger.error("0103.0049", new Object[] { getClientOpts().getSubscriberName(), t.getMessage(),
				messages.toString() });
		// Only the provider is refreshed here; the retry itself is left to the Bayeux client's
		// reconnect with backoff.
		if (isAuthenticationError(t)) {
			IAuthnProvider<? extends ICredential> authnProvider = getClientOpts().getAuthnProvider();
			if (authnProvider != null) {
				authnProvider.refresh();
			}
		} else {
			streamingLogger.info("0103.0051");
		}
	}

	/**
	 * @param t
	 *            - throwable generated
	 * @return true if the throwable is a protocol error reporting a 401
	 */
	protected boolean isAuthenticationError(Throwable t) {
		// Matches any ProtocolException whose message contains "401" anywhere in its text.
		return t instanceof ProtocolException && t.getMessage().contains("401");
	}

	/**
	 * Establish Cookies. Currently does nothing.
	 *
	 * @param client
	 *            , bayeaux client
	 * @param user
	 *            , user
	 * @param sid
	 *            , session id
	 */
	private static void establishCookies(BayeuxClient client, String user, String sid) {
	}

	/**
	 * Get the underlying bayuex client object.
	 *
	 * @return client
	 */
	public BayeuxClient getBayeuxClient() {
		// Null before the first handshake and after stop.
		return bayeuxClient;
	}
}
