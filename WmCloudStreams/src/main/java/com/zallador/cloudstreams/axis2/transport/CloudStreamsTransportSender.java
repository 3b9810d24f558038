package com.zallador.cloudstreams.axis2.transport;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.axis2.FaultUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.impl.VirtualServiceDispatcher;
import com.zallador.pg.config.ClientDetails;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.TransportUtils;

/**
 * Main entry point for sending messages over the CloudStreams transport.
 * If the message is flagged as a request it is passed to the request sender,
 * otherwise it is passed to the response sender.
 *
 */
public class CloudStreamsTransportSender extends AbstractHandler implements TransportSender, ICloudStreamsLogger {
	
	ConfigurationContext configCtx;
	AxisConfiguration axisCfg;
	TransportOutDescription trOutDesc;
	
	/**
	 * Senders and strategy are created lazily with defaults unless injected through the setters. A
	 * setter called after first use replaces the default.
	 */
	IRequestSender requestSender;
	IResponseSender responseSender;
	IRequestStrategy requestStrategy;

	/**
	 * Cleans up the request and response senders.
	 */
	public void cleanup(MessageContext msgContext) throws AxisFault {
		// cleanup and stop create the default senders if none were set, so there is always an
		// object to call.
		getRequestSender().cleanup();
		getResponseSender().cleanup();
	}
	
	/**
	 * Init the sender according to Axis2 spec
	 * @param confContext
	 * @param transportOut
	 */
	public void init(ConfigurationContext confContext, TransportOutDescription transportOut) throws AxisFault {
		configCtx = confContext;
		axisCfg = configCtx.getAxisConfiguration();
		trOutDesc = transportOut;
	}

	/**
	 * Stop the sender servicing
	 */
	public void stop() {
		getRequestSender().stop();
		getResponseSender().stop();
	}
	
	/**
	 * Send the response/request
	 */
	public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
		boolean isRequest = false;
		
		try {
			// Assigned before anything is sent, so the catch knows which path failed. If the
			// strategy itself throws, it stays false.
			isRequest = isRequest(msgContext);
			
			if (isRequest) {
				getRequestSender().sendRequest(msgContext);
			}
			else {
				getResponseSender().sendResponse(msgContext);
				// The response is flagged as written only after sendResponse returns without
				// error.
				TransportUtils.setResponseWritten(msgContext, true);
			}
		}
		catch (Exception e) {
			if(isRequest) {
				// For a failed request the exception goes to a VirtualServiceDispatcher in
				// OutTransportInfo. Any other value there is ignored.
				Object outTransportInfo = msgContext.getProperty("OutTransportInfo");
				if(outTransportInfo instanceof VirtualServiceDispatcher) {
					((VirtualServiceDispatcher)outTransportInfo).setConnFactoryException(e);
				}
			}
			
			// client.details may be absent; connector and provider are then logged as null.
			ClientDetails details = (ClientDetails) msgContext.getProperty (Constants.CLS_CLIENT_KEY);
			String connector = null;
			String provider = null;
			
			if (null != details) {
				connector = details.getName();
				provider = details.getProvider ();
			}
			
			coreLogger.error("0101.0002", new Object []{connector, provider, e.getMessage()}, e);
	
			// AxisFaults are rethrown as they are; other exceptions are wrapped in a new fault.
			if(e instanceof AxisFault)
				throw (AxisFault)e;
			else
				throw FaultUtil.makeFault(e, "0101.0102", new Object[] {e.getMessage()});
		}
			
		return InvocationResponse.CONTINUE;
	}

	/**
	 * Main check for if the message is a request or not, as decided by the request strategy.
	 *
	 * @param msgCtx the message context
	 * @return true if the message is a request
	 */
	protected boolean isRequest(MessageContext msgCtx) {
		return getRequestStrategy().isRequest(msgCtx);
	}
	
	protected IRequestSender getRequestSender() {
		if(requestSender == null)
			requestSender = new RequestSender();
		
		return requestSender;
	}
	
	protected IResponseSender getResponseSender() {
		if(responseSender == null)
			responseSender = new ResponseSender();
		
		return responseSender;
	}
	
	protected IRequestStrategy getRequestStrategy() {
		if(requestStrategy == null)
			requestStrategy = new DefaultRequestStrategy();
		
		return requestStrategy;
	}
	
	public void setRequestSender(IRequestSender requestSender) {
		this.requestSender = requestSender;
	}
	
	public void setResponseSender(IResponseSender responseSender) {
		this.responseSender = responseSender;
	}
	
	public void setRequestStrategy(IRequestStrategy requestStrategy) {
		this.requestStrategy = requestStrategy;
	}
}
