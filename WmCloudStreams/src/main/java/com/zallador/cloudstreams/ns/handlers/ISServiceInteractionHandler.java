/*
 * Adapts an IS service to the interaction handler contract: the input and output records mirror
 * the fields of the service's signature, and execute runs the service through ISServiceExecutor.
 * The service is looked up by the NS name of the context's model handler on every call, so a
 * context replaced through setInteractionContext takes effect on the next call.
 */
package com.zallador.cloudstreams.ns.handlers;

import com.zallador.cloudstreams.cdk.api.InteractionContext;
import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.zallador.cloudstreams.cdk.api.InteractionHandler;
import com.zallador.cloudstreams.cdk.api.Message;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;

/**
 * Implemenation of ICDK InteracionHandler API for Invoke IS service
 *
 */
public class ISServiceInteractionHandler implements InteractionHandler<Message<?>, Message<?>> {
	public InteractionContext context = null;

	public ISServiceInteractionHandler(InteractionContext context) {
		this.context = context;
	}
	
	@Override
	public NSRecord getInput() throws InteractionException {
		NSService anyISServiceNode = (NSService) Namespace.current().getNode(context.getMetadata().getInteractionModelHandler().getNSName());
		// A name that resolves to no node fails with InteractionException 0503.0505 naming the
		// service.
		if (anyISServiceNode == null) {
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0505", new String[] { context.getMetadata().getInteractionModelHandler().getNSName() }).getMessage();
			throw new InteractionException(errMsg);
		}
		NSRecord inputNSRecord = new NSRecord(Namespace.current());
		// getInteractionHandlerInput checks, ignoring case, that the concrete record built from
		// this one is named Input.
		inputNSRecord.setName("Input");
		NSField[] fields = anyISServiceNode.getSignature().getInput().getFields();
		for (NSField nsField : fields) {
			inputNSRecord.addField(nsField);
		}
		return inputNSRecord;
	}
	@Override
	public NSRecord getOutput() throws InteractionException {
		NSService anyISServiceNode = (NSService) Namespace.current().getNode(context.getMetadata().getInteractionModelHandler().getNSName());
		if (anyISServiceNode == null) {
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0505", new String[] { context.getMetadata().getInteractionModelHandler().getNSName() }).getMessage();
			throw new InteractionException(errMsg);
		}
		NSRecord outputNSRecord = new NSRecord(Namespace.current());
		// Named Output to match the check in getInteractionHandlerOutput.
		outputNSRecord.setName("Output");
		NSField[] fields = anyISServiceNode.getSignature().getOutput().getFields();
		for (NSField nsField : fields) {
			outputNSRecord.addField(nsField);
		}
		return outputNSRecord;
	}

	/**
	 * Executes the IS service with the given input and returns its output.
	 * 
	 * @param request - Message containing the inputs which need to be passed to the IS service. 
	 * @throws ServiceException - Throws exception in case of any error.
	 */
	public Message<?> execute(final Message<?> request) throws ServiceException {
		// A new executor per call reads the transformer and service names from the context as it
		// is now.
		ISServiceExecutor isServiceExecutor = new ISServiceExecutor(context);
		// The request must hold an IData; the cast throws ClassCastException for any other
		// payload.
		IData execute = isServiceExecutor.execute(((IData)request.get()));
		Message<IData> message = new Message<>();
		message.set(execute);
		return message;
	}

	/**
	 * Returns a new Message with no value set here; the request is not passed on.
	 */
	public Message<?> preExecute(final Message<?> request) throws InteractionException {
		Message<IData> message = new Message<>();
		return message;
	}

	/**
	 * Passes the response through unchanged.
	 */
	public Message<?> postExecute(final Message<?> response) throws InteractionException {
		return response;
	}

	public void setInteractionContext(final InteractionContext interactionContext) {
		this.context = interactionContext;
	}
	public InteractionContext getInteractionContext(){
		return this.context;
	}
}
