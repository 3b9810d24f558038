/*
 * Wraps a connector-supplied InteractionHandler that is named in the interaction context and
 * created at construction. The constructor resolves the class name, loads the class through the
 * loader of the provider package that owns the context's connector, instantiates it and passes it
 * the context. Every other interface method then forwards to that instance.
 */
package com.zallador.cloudstreams.ns.handlers;

import com.zallador.cloudstreams.cdk.api.InteractionContext;
import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.zallador.cloudstreams.cdk.api.InteractionHandler;
import com.zallador.cloudstreams.cdk.api.Message;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.lang.ns.NSRecord;

import java.util.Collection;

public class JavaInteractionHandler implements
		InteractionHandler<Message<?>, Message<?>>
{
	/**
	 * This is only the wrapper's copy; setInteractionContext replaces it without touching the
	 * delegate, which keeps the context it was given at construction.
	 */
	InteractionContext context = null;
	InteractionHandler<?,?> interactionHandler = null;
	@Override
	public String getSignatureHandlingType()
	{
		return interactionHandler.getSignatureHandlingType();
	}
	/**
	 * Any failure is logged and rethrown as 0503.0503, including an InteractionException from the
	 * loader lookup, so a lookup error is logged twice. A loaded class that is not an
	 * InteractionHandler fails the cast and ends up here too.
	 */
	public JavaInteractionHandler(InteractionContext context) throws InteractionException
	{
		this.context = context;
		String nsName = getNSName(context);
	    try
	    {
	      // the handler class lives in the provider package, so load it with that package's loader
	      Class<?> nsClass = Class.forName(nsName, true, getProviderPackageClassLoader(context.getConnectorId()));
	      this.interactionHandler = ((InteractionHandler)nsClass.newInstance());
	      this.interactionHandler.setInteractionContext(context);
	      return;
	    }
	    catch (Exception e)
	    {
	      String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0503", new String[] { e.getMessage() }).getMessage();
	      ICloudStreamsLogger.cloudServiceLogger.error("0503.0503", new String[] { e.getMessage() }, e);
	      throw new InteractionException(errMsg, e);
	    }
	}
	@Override
	public NSRecord getInput() throws InteractionException
	{
		return interactionHandler.getInput();
	}

	@Override
	public NSRecord getOutput() throws InteractionException
	{
		return interactionHandler.getOutput();
	}

	@Override
	public Message<?> preExecute(Message<?> request)
			throws InteractionException
	{
		// Unchecked cast: the delegate's own type parameters are not verified, so it is assumed to
		// accept and return Message objects.
		return ((InteractionHandler<Message<?>, Message<?>>) interactionHandler).preExecute(request);
	}

	@Override
	public Message<?> postExecute(Message<?> response)
			throws InteractionException
	{
		return ((InteractionHandler<Message<?>, Message<?>>) interactionHandler).postExecute(response);
	}

	/**
	 * Matches the connector by key among all registered connectors. When none matches it returns
	 * null, and Class.forName with a null loader then uses the bootstrap class loader.
	 */
	private static ClassLoader getProviderPackageClassLoader(final String connectorID) throws InteractionException {
		try {
			Collection<ConnectorInfo> listConnectors = CloudStreamsProviderManager.getInstance().listConnectors();
			for (final ConnectorInfo connectorInfo : listConnectors) {
				if (connectorInfo.getKey().equals(connectorID)) {
					return ServerClassLoader.getPackageLoader(connectorInfo.getProviderPackage());
				}
			}
		} catch(Exception e){
	        final String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0507", new String[] {e.getMessage() }).getMessage();
	        ICloudStreamsLogger.cloudServiceLogger.error("0503.0507", new String[] {e.getMessage() }, e);
	            throw new InteractionException(errMsg, e);
	    }
	    return null;
	}

	@Override
	public void setInteractionContext(InteractionContext interactionContext)
	{
		context = interactionContext;
	}

	public InteractionContext getInteractionContext()
	{
		return context;
	}

	/**
	 * Prefers the handler from the context metadata and falls back to the context's own model
	 * handler; the empty initial value is overwritten in both branches.
	 */
	private String getNSName(InteractionContext context){
		String nsName = "";
		if(context.getMetadata() != null && context.getMetadata().getInteractionModelHandler() != null){
			nsName = context.getMetadata().getInteractionModelHandler().getNSName();
		} else {
			nsName = context.getIntModelHandler().getNSName();
		}
		return nsName;
	}
}
