/*
 * Builds a Java interaction handler for dynamic interactions, and refuses construction unless the
 * handler object set up by the superclass constructor implements DynamicInteractionHandler.
 */
package com.zallador.cloudstreams.ns.handlers;

import com.zallador.cloudstreams.cdk.api.DynamicInteractionHandler;
import com.zallador.cloudstreams.cdk.api.InteractionContext;
import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

/**
 * Java interaction handler for dynamic interactions; the loaded handler must be a DynamicInteractionHandler.
 */
@SuppressWarnings("deprecation")
public class DynamicJavaInteractionHandler extends JavaInteractionHandler {

	public DynamicJavaInteractionHandler(InteractionContext interactionContext) throws InteractionException {
		super(interactionContext);
		// The check must follow super, since that call sets interactionHandler. A mismatch is
		// logged and thrown as InteractionException 0503.0519, naming the handler class, the
		// interaction name and type, and the required interface.
		if (!(this.interactionHandler instanceof DynamicInteractionHandler)) {
			InteractionMetadata metadata = interactionContext.getMetadata();
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
					"0503.0519",
					new String[] { metadata.getInteractionModelHandler().getNSName(), metadata.getName(),
							metadata.getType(), DynamicInteractionHandler.class.getCanonicalName() }).getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error(errMsg);
			throw new InteractionException(errMsg);
		}

	}
}
