package com.zallador.cloudstreams.streaming.impl.client.cometd.listener;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.security.IAuthnProvider;
import com.zallador.cloudstreams.streaming.api.client.security.ICredential;
import com.zallador.cloudstreams.streaming.api.config.ErrorEventEsbServiceDestination;
import com.zallador.cloudstreams.streaming.impl.client.cometd.CometdClient;
import com.zallador.cloudstreams.streaming.impl.client.cometd.ListenerUtils;

import java.net.ProtocolException;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.common.JettyJSONContextClient;

/**
 * Abstract class for {@link ClientSessionChannel.MessageListener} that can be used to register on
 * meta channels
 *
 */
public abstract class AbstractMetaChannelListener implements ClientSessionChannel.MessageListener, ICloudStreamsLogger
{
	/**
	 * Keys read from failed messages when the standard error field is absent.
	 */
	private static final String FAILURE_REASON_KEY = "failureReason";
	private static final String FAILURE_KEY = "failure";
	private static final String EXCEPTION_KEY = "exception";

	protected final CometdClient cometdClient;
	/**
	 * Failure state of the last message. It is cleared on success and read by subclasses after
	 * super.onMessage.
	 */
	protected Exception exception;

	public AbstractMetaChannelListener(final CometdClient cometdClient)
	{
		this.cometdClient = cometdClient;
	}

	/* (non-Javadoc)
	 * @see org.cometd.bayeux.client.ClientSessionChannel.MessageListener#onMessage(org.cometd.bayeux.client.ClientSessionChannel, org.cometd.bayeux.Message)
	 */
	@Override
	public void onMessage(ClientSessionChannel channel, Message message)
	{
		// Logging comes first, so every message is logged whatever happens next.
		logMetaChannelMessage(message);

		if (message.isSuccessful())
		{
			// Cleared so a later success does not report an earlier failure.
			exception = null;
		}
		else
		{
			// Order matters: the 401 check reads the exception built here.
			extractExceptionFromMessage(channel, message);

			/* Handle ProtocolException with 401 error code */
			handle401ProtocolException();
		}
		// Channel state is reported on both outcomes; the exception is null only on success.
		cometdClient.submitChannelState(channel.getId(), message, exception);
	}

	/**
	 * Try Restoring Subscription
	 */
	void handleErrorIfRequired()
	{
		if (shouldHandleError())
		{
			streamingLogger.info("9999.9999",
					"Handling error from channel listener. Trying to submit new subscription job"); //$NON-NLS-1$
			cometdClient.disconnectAndSubmitReSubscriptionJob();
		}
	}

	boolean tryReSubscription()
	{
		// Resubscribe unless the last failure is a 403 unknown client error.
		return !ListenerUtils.is403UnknownClientError(exception);
	}

	/**
	 * Logs the meta channel message as JSON
	 *
	 * @param message
	 *            the meta channel message
	 */
	void logMetaChannelMessage(final Message message)
	{
		String messageKey = getLoggingKey(message.getChannel());
		if (StringUtils.isNotEmpty(messageKey))
		{
			if (!message.isSuccessful())
			{
				streamingLogger.error(messageKey, new Object[] { cometdClient.getListenerName(),
						new JettyJSONContextClient().getGenerator().generate(message) });
			}
			else
			{
				streamingLogger.info(messageKey, new Object[] { cometdClient.getListenerName(),
						new JettyJSONContextClient().getGenerator().generate(message) });
			}
		}
	}

	/**
	 * Builds {@link #exception} from the error information of a failed message and logs it
	 *
	 * @param channel
	 *            the channel the message was received on
	 * @param message
	 *            the failed message
	 */
	private void extractExceptionFromMessage(ClientSessionChannel channel, final Message message)
	{
		// Sources in order: the error field, then a top-level exception, then failure.exception.
		if ((Objects.nonNull(message.get(Message.ERROR_FIELD))))
		{
			/* Add error information to Exception */
			StringBuilder error = new StringBuilder((String) message.get(Message.ERROR_FIELD));

			/* Building error message for exception field */
			if (Objects.nonNull(message.getExt()))
			{
				/* Append the failure reason from the message ext data to the error */
				Map<String, Object> ext = message.getExt();
				// Only the first Map-valued ext entry holding failureReason is appended. For
				// example, error "E1" with ext {"auth": {"failureReason": "expired"}} gives "E1
				// (Reason: expired)".
				for (String key : ext.keySet())
				{
					if (Map.class.isAssignableFrom(ext.get(key).getClass()))
					{
						@SuppressWarnings("unchecked")
						Map<?, ?> authentication = (Map<?, ?>) ext.get(key);
						if (Objects.nonNull(authentication) && authentication.containsKey(FAILURE_REASON_KEY))
						{
							error.append(" (Reason: ").append(authentication.get(FAILURE_REASON_KEY)).append(")");
							break;
						}
					}
				}
			}

			/* Set generated exception */
			exception = new Exception(error.toString());
		}
		else
		{
			exception = null;
			if (message.containsKey(EXCEPTION_KEY)
					&& Throwable.class.isAssignableFrom(message.get(EXCEPTION_KEY).getClass()))
			{
				Throwable throwable = (Throwable) message.get(EXCEPTION_KEY);
				// The class name is the fallback when the cause has no message, so every branch
				// builds a non-null message. The "401" check relies on this.
				exception = new Exception(Objects.nonNull(throwable.getMessage()) ? throwable.getMessage()
						: throwable.getClass().getSimpleName(), throwable);
			}
			else if (Objects.nonNull((message.get(FAILURE_KEY)))
					&& Map.class.isAssignableFrom(message.get(FAILURE_KEY).getClass()))
			{
				@SuppressWarnings("unchecked")
				Map<?, ?> failureMap = (Map<?, ?>) message.get(FAILURE_KEY);
				if (failureMap.containsKey(EXCEPTION_KEY)
						&& Throwable.class.isAssignableFrom(failureMap.get(EXCEPTION_KEY).getClass()))
				{
					Throwable throwable = (Throwable) failureMap.get(EXCEPTION_KEY);
					exception = new Exception(Objects.nonNull(throwable.getMessage()) ? throwable.getMessage()
							: throwable.getClass().getSimpleName(), throwable);
				}
			}
		}
		// After any failed message the exception is non-null, for the 401 check and
		// submitChannelState.
		if (Objects.isNull(exception))
		{
			exception = new Exception("Unknown Error");
		}
		streamingLogger.error("0103.0003", //$NON-NLS-1$
				new Object[] { channel.getId(), cometdClient.getListenerName(), exception.getMessage() }, exception);
	}

	/**
	 * Handle ProtocolException with 401 by refreshing the auth provider
	 */
	private void handle401ProtocolException()
	{
		// Matches a ProtocolException anywhere in the cause chain, together with "401" in the
		// wrapper message.
		if (ExceptionUtils.indexOfThrowable(exception, ProtocolException.class) > -1
				&& exception.getMessage().contains("401"))
		{
			streamingLogger.info("9999.9999", "Handling ProtocolException. Refreshing AuthProvider"); //$NON-NLS-1$

			/* Refresh AuthProvider */
			IAuthnProvider<? extends ICredential> authProvider = cometdClient.getClientOpts().getAuthnProvider();
			// Only refreshes the credentials; no retry is started here.
			if (authProvider != null)
				authProvider.refresh();
		}
	}

	/**
	 * Returns true only if autoReconnect is enabled and the error handler is enabled
	 */
	private boolean shouldHandleError()
	{
		// Resubscription needs both auto-reconnect and an enabled error callback.
		return cometdClient.autoReconnect() && errorHandlerEnabled();
	}

	/**
	 * Check if errorCallback is enabled or not.
	 */
	private boolean errorHandlerEnabled()
	{
		// The errorCallbackConfig option must hold an ErrorEventEsbServiceDestination. When it is
		// absent, error handling counts as disabled.
		ErrorEventEsbServiceDestination errorHandler = (ErrorEventEsbServiceDestination) cometdClient.getClientOpts()
				.get("errorCallbackConfig");
		return Objects.nonNull(errorHandler) && errorHandler.isErrorHandlerEnabled();
	}

	private String getLoggingKey(String channel)
	{
		String key;
		switch (channel)
		{
		case Channel.META_HANDSHAKE:
			key = "0103.0002"; //$NON-NLS-1$
			break;
		case Channel.META_CONNECT:
			key = "0103.0004"; //$NON-NLS-1$
			break;
		case Channel.META_SUBSCRIBE:
			key = "0103.0005"; //$NON-NLS-1$
			break;
		case Channel.META_DISCONNECT:
			key = "0103.0092"; //$NON-NLS-1$
			break;
		default:
			// An empty key means messages on any other channel are not logged.
			key = StringUtils.EMPTY;
			break;
		}
		return key;
	}

}
