package com.zallador.cloudstreams.streaming.impl.client.cometd.listener;

import com.zallador.cloudstreams.streaming.impl.client.cometd.CometdClient;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

/**
 * {@link MetaDisconnectChannelListener} listener that can be used to register on 
 * /meta/disconnect channel   
 */
public class MetaDisconnectChannelListener extends AbstractMetaChannelListener
{

	/**
	 * Disconnect replies are only logged. They never change the exception, report channel state,
	 * refresh authentication or start resubscription.
	 */
	public MetaDisconnectChannelListener(CometdClient cometdClient)
	{
		super(cometdClient);
	}

	/* (non-Javadoc)
	 * @see org.cometd.bayeux.client.ClientSessionChannel.MessageListener#onMessage(org.cometd.bayeux.client.ClientSessionChannel, org.cometd.bayeux.Message)
	 */
	@Override
	public void onMessage(ClientSessionChannel channel, Message message)
	{
		/* The disconnect result is only logged */
		logMetaChannelMessage(message);
	}
}
