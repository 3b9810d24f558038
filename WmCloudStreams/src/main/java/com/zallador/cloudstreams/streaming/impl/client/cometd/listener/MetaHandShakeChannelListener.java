package com.zallador.cloudstreams.streaming.impl.client.cometd.listener;

import com.zallador.cloudstreams.streaming.impl.client.cometd.ChannelSubscribeRequest;
import com.zallador.cloudstreams.streaming.impl.client.cometd.CometdClient;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

public class MetaHandShakeChannelListener extends AbstractMetaChannelListener
{

	public MetaHandShakeChannelListener(CometdClient cometdClient)
	{
		super(cometdClient);
	}

	/* (non-Javadoc)
	 * @see org.cometd.bayeux.client.ClientSessionChannel.MessageListener#onMessage(org.cometd.bayeux.client.ClientSessionChannel, org.cometd.bayeux.Message)
	 */
	@Override
	public void onMessage(ClientSessionChannel channel, Message message)
	{
		// Base handling logs the message, builds the exception and reports the channel state.
		super.onMessage(channel, message);

		/* A successful handshake is followed by the subscription to the listener's channel */
		if (message.isSuccessful())
		{
			cometdClient.send(new ChannelSubscribeRequest(cometdClient.getListenerName(), cometdClient.getClientOpts().getChannel()));
		}

		/* On a failed handshake handle the error unless it is a 403 unknown client error */
		if (!message.isSuccessful() && tryReSubscription())
		{
			handleErrorIfRequired();
		}
	}

}
