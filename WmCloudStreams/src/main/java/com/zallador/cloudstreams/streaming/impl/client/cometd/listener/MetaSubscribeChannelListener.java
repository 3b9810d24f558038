package com.zallador.cloudstreams.streaming.impl.client.cometd.listener;

import com.zallador.cloudstreams.streaming.impl.client.cometd.CometdClient;
import com.zallador.cloudstreams.streaming.impl.client.cometd.ListenerUtils;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

/**
 * {@link MetaSubscribeChannelListener} listener that can be used to register on 
 * /meta/subscribe channel   
 */
public class MetaSubscribeChannelListener extends AbstractMetaChannelListener
{
	public MetaSubscribeChannelListener(CometdClient cometdClient)
	{
		super(cometdClient);
	}

	/* (non-Javadoc)
	 * @see org.cometd.bayeux.client.ClientSessionChannel.MessageListener#onMessage(org.cometd.bayeux.client.ClientSessionChannel, org.cometd.bayeux.Message)
	 */
	@Override
	public void onMessage(ClientSessionChannel channel, Message message)
	{
		// Base handling runs first, so the exception holds this failure for the replay ID check.
		super.onMessage(channel, message);

		/* If subscription fails try to reset replayOption to ALL and retry */
		if (!message.isSuccessful())
		{
			/* Try to recover from an invalid replay ID error under certain conditions */
			if (ListenerUtils.shouldRecoverInvalidReplayIDError(exception, cometdClient.getClientOpts()))
			{
				streamingLogger.info("9999.9999", "Resetting replayOption to ALL, Going to handle invalid replayID error code of value = " //$NON-NLS-1$
						+ exception.getLocalizedMessage() + " for the listener " + cometdClient.getListenerName()); //$NON-NLS-1$
				// Set before the generic error handling below. Any resubscription that handling
				// starts will see the flag already set.
				cometdClient.setRehandshakeWithLastReceivedReplayIDImplicit(true);
			}

			/* Just handle like a normal error */
			handleErrorIfRequired();
		}
	}
}
