package com.zallador.cloudstreams.ns.handlers;

import com.zallador.cloudstreams.cdk.api.InteractionContext;
import com.zallador.cloudstreams.cdk.api.InteractionException;
import com.zallador.cloudstreams.cdk.api.InteractionHandler;
import com.zallador.cloudstreams.cdk.api.Message;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSRecord;

/**
 * 
 * Acts as a proxy for all the interaction handler
 * implementations (IS/Java).
 *
 */
public class InteractionHandlerProxy<Request, Response> {

	public InteractionHandler<Message<?>, Message<?>> handler = null;
	public InteractionContext context = null;

	/**
	 * Decides which interaction handler has to be instantiated 
	 * 
	 * @param context InteractionContext object
	 * @throws InteractionException Exception is thrown if there is  any problem during instantiation of InteractionHandler
	 */
	public InteractionHandlerProxy(final InteractionContext context) throws InteractionException {

		this.context = context;
		// With no model handler, handler stays null and every delegating method fails with
		// NullPointerException.
		if (context.getIntModelHandler() != null) {
			String customType = context.getIntModelHandler().getType();

			// Only "service" and "java" are accepted, case-insensitively. Any other type is logged
			// and rejected with 0503.0518.
			if (!("service".equalsIgnoreCase(customType) || "java".equalsIgnoreCase(customType))) {
				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0518",
						new String[] { customType }).getMessage();
				ICloudStreamsLogger.cloudServiceLogger.error(errMsg);
				throw new InteractionException(errMsg);
			}
			if ("service".equalsIgnoreCase(customType)) {
				handler = new ISServiceInteractionHandler(context);
			} else if ("java".equalsIgnoreCase(customType)
					&& "DYNAMIC".equalsIgnoreCase(context.getMetadata().getType())) {
				handler = new DynamicJavaInteractionHandler(context);
			} else if ("java".equalsIgnoreCase(customType)) {
				handler = new JavaInteractionHandler(context);
			}

		}

	}
	
	/**
	 * Returns NSRecord representing input for the interaction
	 * 
	 * @return NSRecord Record generated corresponding to invoke is service selected for tagging
	 * @throws InteractionException Indicates any error for example, invoke is service not found, class not found etc..
	 */
	public NSRecord getInput() throws InteractionException {
		return handler.getInput();
	}


	/**
	 * Returns NSRecord representing output for the interaction
	 * 
	 * @return NSRecord Record generated corresponding to invoke is service selected for tagging
	 * @throws InteractionException Indicates any error for example, invoke is service not found, class not found etc..
	 */
	public NSRecord getOutput() throws InteractionException {
		return handler.getOutput();
	}

	/**
	 * Invoked before the execute invocation
	 * 
	 *  @param request Message representing the message object supplied before arguments
	 *  
	 *  @return Message = returns the inputs that would be passed to execute invocation
	 */
	public Message<?> preExecute(final Message<?> request) throws InteractionException {
		return handler.preExecute(request);
	}

	/** 
	 * Invoked the execute method of the interaction handler implementation
	 * 
	 * @param idata IData object to be passed as input to execute call 
	 * @return IData object representing the output of execute.
	 */
	public IData execute(IData idata) throws ServiceException {
		// Only IS-service handlers can be executed through the proxy. Any other handler gets
		// 0503.0506.
		if (handler instanceof ISServiceInteractionHandler) {
			if (idata == null) {
				String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0504").getMessage();
				throw new ServiceException(msg);
			}
			Message<IData> message = new Message<IData>();
			// Only the "requestBody" entry of idata is passed on, and it must be an IData.
			IData body = (IData)ValuesEmulator.get(idata, "requestBody");
			message.set(body);
			Message<?>execute = ((ISServiceInteractionHandler)(handler)).execute(message);
			return (IData)execute.get();
		} else {
			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0506").getMessage();
			throw new ServiceException(msg);
		}

	}

	/**	
	 * Invoked after the execute invocation
	 * 
	 * @param response object which is returned from execute invocation
	 * @return Message object representing the output object
	 * 
	 */
	public Message<?> postExecute(final Message<?> response) throws InteractionException {
		return handler.postExecute(response);
	}

	/**
	 * Returns the String value representing the signature type
	 * 
	 * @return String description representing the signature type supported by interactionHandler.
	 */
	public String getSignatureHandlingType() {
		// Delegates to the handler, so it needs the handler built in the constructor.
		return handler.getSignatureHandlingType();
	}

}
