package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.impl.HCMethod;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.IServiceDispatcher;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException;
import com.zallador.pg.config.ClientDetails;
import com.wm.data.IData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.engine.AxisEngine;
import org.apache.commons.lang.StringUtils;

/**
 * Dispatcher used to invoke a virtual service operation and to give access to
 * its response.
 */
public class VirtualServiceDispatcher implements IServiceDispatcher, ICloudStreamsLogger {
	// our runtime
	private VirtualServiceRuntime runtime = null;

	// the client we are dispatching to
	private ClientDetails client = null;

	// details of the resource we are interacting with
	private ResourceDetails resourceDetails = null;

	// utility class used to build requests
	private RequestHandler requestHandler = null;

	// the connection we are using to target the service
	private IClientConnection connection = null;

	// the context created to target the service
	private MessageContext requestMsgContext = null;

	// the name of this Virtual service
	private String vs_name = null;

	// the name of this Virtual service operation
	private String op_name = null;

	// the 'client' session identifier (with axis2)
	private SessionContext sessionContext = null;

	// utility class used to handle the response
	private ResponseHandler responseHandler = null;

	// flag that indicates whether the underlying call returned a service fault
	private boolean serviceFault = false;

	// flag that is set if we need to destroy the session context when invoking
	// target service
	private boolean destroySessionToken = false;

	// flag that is set if an exception has been raised during invocation
	// this is used to capture when exceptions should no longer be handled
	// by the ResponseHandler's fault processing
	private boolean exceptionRaised = false;

	// Exception that connection factory threw, if any
	Exception connFactoryException = null;

	/**
	 * Constructor.
	 * 
	 * @param runtime
	 *            the VS runtime
	 * @param vs_name
	 *            the name of the service
	 * @param op_name
	 *            the name of the operation
	 * @param client
	 *            details of the client being used
	 * @param connection
	 *            the connection we are using to target the service
	 * @param requestMsgContext
	 *            the context created to target the service
	 * @param resourceDetails
	 *            details of the resource to interact with
	 * @param requestHandler
	 *            handler class to process the request
	 * @param responseHandler
	 *            handler class to process the response
	 */
	VirtualServiceDispatcher(VirtualServiceRuntime runtime, String vs_name, String op_name, ClientDetails client, IClientConnection connection, MessageContext requestMsgContext,
			ResourceDetails resourceDetails, RequestHandler requestHandler, ResponseHandler responseHandler) {
		// determine the http method we should be using
		if (resourceDetails.getMethod() == null) {
			// default to post
			coreLogger.debug("0101.0032");
			// The default is written into the caller's ResourceDetails object itself, so anything
			// holding the same instance sees POST from now on.
			resourceDetails.setMethod(new HCMethod(HCMethod.HttpMethod.POST));
		}

		this.runtime = runtime;
		this.client = client;
		this.connection = connection;
		this.requestHandler = requestHandler;
		this.responseHandler = responseHandler;
		this.resourceDetails = resourceDetails;
		this.vs_name = vs_name;
		this.op_name = op_name;
		this.requestMsgContext = requestMsgContext;
		// The session context is captured once, here. The cleanup in invokeVS uses this reference,
		// not whatever session the context holds later.
		this.sessionContext = requestMsgContext.getSessionContext();
	}

	/**
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IServiceDispatcher#invokeVS()
	 */
	public void invokeVS() throws com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException {
		try {
			requestMsgContext.setProperty(Constants.VIRTUAL_SERVICE_NAME, vs_name);
			requestMsgContext.setProperty(Constants.VIRTUAL_OPERATION_NAME, op_name);
			requestMsgContext.setProperty(Constants.CLOUDSTREAMS_CONNECTION_CLIENT, connection);
			// Clears any outgoing transport already on the context before the engine runs.
			requestMsgContext.setProperty("TRANSPORT_OUT", null);
			// The dispatcher itself is stored as the out-transport info, so code reading that
			// property on the way out gets this object instead of a transport.
			requestMsgContext.setProperty("OutTransportInfo", this);

			URL endpoint = getEndpoint(connection);
			EndpointReference to = null;
			// With no provider URL on the connection, an empty reference is used, so setTo always
			// receives a non-null reference.
			if (endpoint == null) {
				to = new EndpointReference();
			} else {
				to = new EndpointReference(endpoint.toString());
			}
			requestMsgContext.setTo(to);
			AxisEngine.receive(requestMsgContext);
		} catch (Exception e) {
			// Handle AxisFaults occuring in inflow or outflow
			Exception failureReason = null;
			// If both the exception and its cause are AxisFaults, the cause wins because it is
			// checked second.
			if (e instanceof AxisFault) {
				failureReason = e;
			} // also for exceptions on processMessage within the service where
				// a session fault is injected to be returned
			if (e.getCause() instanceof AxisFault) {
				failureReason = (Exception) (e.getCause());
			}

			// exceptionRaised is only set below, after a fault has been routed through sendFault.
			// From then on, any later failure of this dispatcher is thrown directly instead of
			// going through fault processing again.
			if (failureReason == null || exceptionRaised) {
				// if not an AxisFault OR We have received an exception during
				// processing,
				// then throw an error (either a VirtualServiceRuntimeException,
				// or a wrapped error
				if (e instanceof VirtualServiceRuntimeException) {
					// Rethrown as-is, so an existing runtime exception is never wrapped twice.
					throw (VirtualServiceRuntimeException) e;
				}
				coreLogger.debug("0101.0035", new Object[] { vs_name, op_name, e.getMessage() }, e);
				throw new VirtualServiceRuntimeException("0101.0035", new Object[] { vs_name, op_name, e.getMessage() }, e, coreLogger.getBundleName(), coreLogger.getResourceClassLoader());
			}

			// otherwise, an AxisFault has occured. setup failure reason if
			// necessary
			exceptionRaised = true;
			// A failure reason already recorded on the context is kept. The caught fault only
			// fills the gap.
			if (requestMsgContext.getFailureReason() == null) {
				requestMsgContext.setFailureReason(failureReason);
			}
			// then try to send the fault message - can fail here if we were
			// unable to setup a fault payload.
			requestMsgContext.setProperty("synapse.isresponse", Boolean.TRUE);
			// If building or sending the fault fails, the caller gets a runtime exception that
			// wraps the original exception e.
			try {
				// this will invoke our responsehandler fault processing
				AxisEngine.sendFault(requestMsgContext);
			} catch (Exception eFault) {
				// throw a new exception, as if the processing had thrown the
				// error.
				String faultString = failureReason == null ? "" : failureReason.getMessage();
				coreLogger.debug("0101.0037", new Object[] { vs_name, op_name, faultString, e.getMessage() }, e);
				throw new VirtualServiceRuntimeException("0101.0037", new Object[] { vs_name, op_name, faultString, e.getMessage() }, e, coreLogger.getBundleName(),
						coreLogger.getResourceClassLoader());
			}
		}

		finally {
			// finally need to destroy session context if necessary
			if (sessionContext != null) {
				// Runs on success and on failure. The session is destroyed only when the runtime
				// created the token for this call and the cookie ID is non-empty.
				String sessionToken = sessionContext.getCookieID();
				if (StringUtils.isNotEmpty(sessionToken) && destroySessionToken) {
					runtime.destroySession(sessionToken);
				}
			}
		}
	}

	/**
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IServiceDispatcher#getResponseStatusCode()
	 */
	public int getResponseStatusCode() {
		// 0 is returned when there is no response handler, which means no status is available.
		int code = 0;
		if (responseHandler != null) {
			code = responseHandler.getStatusCode();
		}

		return code;
	}

	/**
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IServiceDispatcher#getResponseStatusMessage()
	 */
	public String getResponseStatusMessage() {
		String msg = null;
		if (responseHandler != null) {
			msg = responseHandler.getStatusMessage();
		}

		return msg;
	}

	/**
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IServiceDispatcher#getResponse()
	 */
	public IData getResponse() throws VirtualServiceRuntimeException {
		if (responseHandler == null) {
			return null;
		}
		return responseHandler.getResponse();
	}

	/*
	 * Returns exception ConnFactory threw, if any.
	 */
	public Exception getConnFactoryException() {
		return connFactoryException;
	}

	public void setConnFactoryException(Exception connFactoryException) {
		// The first stored exception wins and later ones are ignored. Passing null leaves the
		// field null, so a later non-null exception can still be stored.
		if (this.connFactoryException == null) {
			this.connFactoryException = connFactoryException;
		}
	}

	/**
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IServiceDispatcher#getResponseStream()
	 */
	public InputStream getResponseStream() throws VirtualServiceRuntimeException {
		if (responseHandler == null) {
			return null;
		}
		return responseHandler.getResponseStream();
	}

	/**
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IServiceDispatcher#getTransportResponseHeaders()
	 */
	public IData getTransportResponseHeaders() {
		if (responseHandler == null) {
			return null;
		}
		return responseHandler.getTransportHeaders();
	}

	/**
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IServiceDispatcher#getSoapResponseHeaders()
	 */
	public IData getSoapResponseHeaders() {
		if (responseHandler == null) {
			return null;
		}
		return responseHandler.getSoapHeaders();
	}

	/**
	 * 
	 * @see com.zallador.cloudstreams.vs.api.IServiceDispatcher#isServiceFault()
	 */
	public boolean isServiceFault() {
		return serviceFault;
	}
	
	/**
	 * Return the endpoint the connection factory has set into the connection
	 * properties, if available.
	 * 
	 * @param connection
	 *            the connection we are using to target the service
	 * @return
	 */
	private URL getEndpoint(IClientConnection connection) {
		// The property must hold a URL or null. Any other type causes a ClassCastException, which
		// invokeVS catches and wraps.
		return (URL) connection.getProperty("cn.providerUrl");
	}

	/**
	 * 
	 * @param responseMsgContext
	 * @throws AxisFault
	 */
	public void setResponseContext(MessageContext responseMsgContext) throws AxisFault {
		OutputStream outStream = null;
		OMOutputFormat format = null;

		// serviceFault is true for a failure reason, a SOAP fault, or any status outside 200–299.
		// For example, 302, 404 and a status of 0 all count as faults, and 204 does not.
		try {
			// update status items to take account of any managed-file
			// that failed to process.
			responseHandler.processStatusItems(responseMsgContext);

			// any kind of soap fault or one of the pre-cursor errors
			// is condition for service fault or any http error codes
			serviceFault = responseMsgContext.getFailureReason() != null || responseMsgContext.isFault() || responseHandler.getStatusCode() < 200
					|| responseHandler.getStatusCode() > 299;

			// outStream and format are always null when passed here.
			responseHandler.processResponse(responseMsgContext, outStream, format, serviceFault);
		} catch (Exception e) {
			// Errors from status or response processing are recorded on the response handler
			// instead of being thrown to the caller.
			responseHandler.setProcessingFault(responseMsgContext, e);
		}
	}

	/**
	 * If the session token was created for this call, then destroy it once the
	 * service has been invoked.
	 * 
	 * @param flag
	 */
	void setDestroySessionToken(boolean flag) {
		destroySessionToken = flag;
	}

    /**
	 * Passing the callback connection object to service
	 * 
	 */
	@Override
	public IClientConnection getConnection() {
		return connection;
	}
}
