package com.zallador.cloudstreams.streaming.impl.client.cometd.listener;

import com.zallador.cloudstreams.streaming.impl.client.cometd.CometdClient;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

/**
 * {@link MetaConnectChannelListener} listener that can be used to register on
 * /meta/connect channel
 *
 */
public class MetaConnectChannelListener extends AbstractMetaChannelListener
{

	public MetaConnectChannelListener(CometdClient cometdClient)
	{
		super(cometdClient);
	}

	/* (non-Javadoc)
	 * @see org.cometd.bayeux.client.ClientSessionChannel.MessageListener#onMessage(org.cometd.bayeux.client.ClientSessionChannel, org.cometd.bayeux.Message)
	 */
	@Override
	public void onMessage(ClientSessionChannel channel, Message message)
	{
		// Base handling runs first, so the exception reflects this message before the
		// resubscription decision.
		super.onMessage(channel, message);

		/* On failure handle the error unless it is a 403 unknown client error */
		if (!message.isSuccessful() && tryReSubscription())
		{
			handleErrorIfRequired();
		}
	}

}
