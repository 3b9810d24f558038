package com.zallador.cloudstreams.streaming.api.config.listener.errorhandler;

import com.zallador.cloudstreams.streaming.api.client.Message;
import com.zallador.cloudstreams.streaming.api.client.TypedMessage;
import com.zallador.cloudstreams.streaming.impl.client.http.jetty.JettyHttpClient;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import org.eclipse.jetty.util.component.AbstractLifeCycle;

/**
 * Error details for an HTTP listener, carried as a typed message and exported as IData.
 */
public class HTTPListenerErrorData extends TypedMessage<Message> {
	private String listenerAlias;
	private boolean isDisconnected;
	private int code;
	private String error;
	private String cause;
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an HTTPListenerErrorData instance with an underlying Message. 
	 * The caller should use one of the setters to set the individual fields.
	 * 
	 * @param msg The underlying Message for this typed message
	 */
	public HTTPListenerErrorData(final Message msg) {
		super(msg);
	}

	/**
	 * Constructs an HTTPListenerErrorData instance with "manual" data. This constructor 
	 * should be used to explicitly set the data that the received Message contained.
	 * 
	 * @param client The Jetty HttpClient instance that sent this error
	 * @param listenerAlias The name of this listener
	 * @param httpCode The HTTP status code of the response that caused the error
	 * @param failure The error returned from the underlying Jetty client
	 */
	public HTTPListenerErrorData(JettyHttpClient client, String listenerAlias, int httpCode, Throwable failure) {
		// There is no message body; every field comes from the arguments.
		super(null); // no underlying body

		setListenerAlias(listenerAlias);

		// TBD: Is there a way to check if the subscribe channel is still connected?
		String state = client.getHttpClient().getState();
		// The Jetty lifecycle state decides the flag. STOPPING or STOPPED counts as disconnected,
		// and any other state, including FAILED, counts as connected. client must not be null.
		setDisconnected((state.equals(AbstractLifeCycle.STOPPED)) || (state.equals(AbstractLifeCycle.STOPPING)));

		setCode(httpCode);
		// failure must not be null. cause stays null when failure has no cause.
		setError(failure.getLocalizedMessage());

		if (failure.getCause() != null) {
			setCause(failure.getCause().getLocalizedMessage());
		}
	}

	/**
	 * Returns the unique name of the listener
	 * @return the unique name of the listener
	 */
	public String getListenerAlias() {
		return listenerAlias;
	}

	/**
	 * Sets the listener alias for the listener
	 * @param listenerAlias The unique name of the listener
	 */
	public void setListenerAlias(String listenerAlias) {
		this.listenerAlias = listenerAlias;
	}

	/**
	 * Returns whether the listener's client is disconnected
	 * @return <code>true</code> if the listener's client is disconnected
	 */
	public boolean isDisconnected() {
		return isDisconnected;
	}

	/**
	 * Sets whether the listener is disconnected
	 * @param isDisconnected the disconnected state of the listener
	 */
	public void setDisconnected(boolean isDisconnected) {
		this.isDisconnected = isDisconnected;
	}

	/**
	 * Returns the HTTP status code returned by the server.
	 * @return The HTTP status code.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Sets the HTTP status code returned by the server.
	 * @param code The HTTP status code.
	 */
	public void setCode(int code) {
		// Stays 0 unless set, for example when no status code was available.
		this.code = code;
	}

	/**
	 * Returns the message associated with the
	 * error returned by the client. A null value
	 * indicates no error has occurred.
	 * 
	 * @return the message associated with the error on the client
	 */
	public String getError() {
		return error;
	}

	/**
	 * Sets the message associated with the 
	 * error returned by the client. A null value
	 * indicates no error has occurred.
	 * 
	 * @param error The error message
	 */
	public void setError(String error) {
		this.error = error;
	}

	/**
	 * Returns the cause of the error.
	 * 
	 * @return the cause associated with the error. A null 
	 *         value indicates no cause.
	 */
	public String getCause() {
		return cause;
	}

	/**
	 * Sets the cause of the error. A null value indicates 
	 * no cause.
	 * @param cause The error cause
	 */
	public void setCause(String cause) {
		this.cause = cause;
	}

	/**
	 * Returns an IData object that contains the error data
	 * IData structure:
	 *   - listenerAlias (String)
	 *   - isDisconnected (boolean)
	 *   - code (int)
	 *   - error (String) // passed verbatim
	 *   - cause (String) // passed verbatim
	 * 
	 * @return IData object containing the error data
	 */
	public IData toIData() {
		// These keys and their order are repeated in the CometD subclass's toIData, so a change
		// here must be made there as well.
		IData iData = IDataFactory.create();

		ValuesEmulator.put(iData, "listenerAlias", getListenerAlias());
		ValuesEmulator.put(iData, "isDisconnected", isDisconnected());
		ValuesEmulator.put(iData, "code", getCode());
		ValuesEmulator.put(iData, "error", getError());
		ValuesEmulator.put(iData, "cause", getCause());

		return iData;
	}
}
