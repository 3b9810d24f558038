package com.zallador.cloudstreams.vs.api;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.wm.data.IData;

import java.io.InputStream;

/**
 * Instances come from IVirtualServiceRuntime.createServiceDispatcher. The status, header, stream
 * and fault getters describe the response to the call made by invokeVS. getResponse may be null or
 * empty when only the raw stream is wanted, so callers must handle both.
 */
public interface IServiceDispatcher
{
	/**
	 * Invokes the virtual service.
	 * 
	 * @exception VirtualServiceRuntimeException
	 *                when an error takes place during the invocation of a service.
	 */
	public void invokeVS() throws VirtualServiceRuntimeException;

	/**
	 * Returns the IData representation of the message received from the remote endpoint (it's application layer - can
	 * be a transport layer too, like HTTP for example). This response message cannot be null as per the specification
	 * and according to the relevant specification for each case. However, a dispatcher has to return null or an empty
	 * IData when no IData can be returned (like for example if we only want the raw response).
	 */
	public IData getResponse() throws VirtualServiceRuntimeException;

	/**
	 * Returns the exception (if any) that occured during the connection factory's invocation
	 * 
	 */
	public Exception getConnFactoryException();

	/**
	 * Returns the response's status code (relevant to the underlying protocol)
	 */
	public int getResponseStatusCode();

	/**
	 * Returns the response's status message (relevant to the underlying protocol)
	 */
	public String getResponseStatusMessage();

	/**
	 * Returns the response's body as an inputstream
	 */
	public InputStream getResponseStream() throws VirtualServiceRuntimeException;

	/**
	 * Returns the response's transport headers
	 */
	public IData getTransportResponseHeaders();

	/**
	 * Returns the response's SOAP headers
	 */
	public IData getSoapResponseHeaders();

	/**
	 * Was a service fault thrown if this is a SOAP service
	 * 
	 * @return Whether or not a service fault was thrown
	 */
	public boolean isServiceFault();

	/**
	 * Returns the VS's connection object so that properties can be retrieved from it.
	 */
	public IClientConnection getConnection();
}
