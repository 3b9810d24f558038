package com.zallador.cloudstreams.streaming.api.config.listener.errorhandler;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.Map;
import java.util.Objects;

import org.cometd.bayeux.Message;

/**
 * Error data for a CometD listener: the HTTP listener fields plus the advice and ext maps of the
 * Bayeux message.
 */
public class CometDListenerErrorData extends HTTPListenerErrorData {
	Message message;
	private Map<String, ?> advice;
	private Map<String, ?> ext;
	private static final long serialVersionUID = 1L;

	/**
	 * msg must not be null, because advice and ext are read from it unconditionally. code stays 0
	 * when the message has no "error" field.
	 */
	public CometDListenerErrorData(boolean connected, Message msg, String listenerAlias, Exception channelException) {
		super(null); // no underlying body

		message = msg;

		setListenerAlias(listenerAlias);
		// The argument says connected while the stored flag records the opposite, hence the
		// negation.
		setDisconnected(! connected);

		// The "error" field must be a String that starts with three digits; for example
		// "403::Forbidden" sets code 403. A shorter or non-numeric value throws.
		if ((msg != null) && (msg.get("error") != null)) {
			setCode(Integer.parseInt(((String) msg.get("error")).substring(0, 3))); // get first three digits (status code)
		}

		if (Objects.nonNull(channelException)) {
			setError(channelException.getLocalizedMessage());
			if (Objects.nonNull(channelException.getCause())) {
				setCause(channelException.getCause().getLocalizedMessage());
			}
		}

		setAdvice(msg.getAdvice());
		setExt(msg.getExt());
	}

	/** The error data of a client's current error state. */
	public CometDListenerErrorData(com.zallador.cloudstreams.streaming.impl.client.cometd.CometdClient client, Message msg, String listenerAlias) {
		this(client.isSubscribed(), msg, listenerAlias, client.getException());
	}

	/**
	 * Returns the advice field of the Message.
	 * @return The Map containing the "reconnect" field with one of the "retry", "handshake", or "none"
	 *         values; and the "interval" field. A null value indicates error
	 * 			 For example: 
	 * 				"advice":{"reconnect":"handshake"} or
	 * 		         "advice":{"reconnect":"retry","interval":0}
	 */
	public Map<String, ?> getAdvice() {
		return advice;
	}

	/**
	 * Set the "advice" field of the Message for this error.
	 * @param advice The Map containing the "reconnect" field with one of the "retry", "handshake", or "none"
	 *               values; and the "interval" field.
	 */
	public void setAdvice(Map<String, ?> advice) {
		this.advice = advice;
	}

	/**
	 * Returns the ext field of the Message.
	 * @return The Map containing the "replay" field. A null value indicates error
	 * 	For example: 
	 * 		"ext":{"replay":true}
	 */
	public Map<String, ?> getExt() {
		return ext;
	}

	/**
	 * Set the "ext" field of the Message for this error.
	 * @param ext The Map containing the "replay" field.
	 */
	public void setExt(Map<String, ?> ext) {
		this.ext = ext;
	}

	/**
	 * Returns an IData object that contains the error data
	 * 
	 * HTTP Listener Error IData structure:
	 *   - listenerAlias (String)
	 *   - isDisconnected (boolean)
	 *   - code (int)
	 *   - error (String) // passed verbatim
	 *   - cause (String) // passed verbatim
	 * CometD Listener Error IData structure:
	 *   HTTP Listener Error IData fields
	 *   - advice (IData)
	 *   - ext (IData)
	 *
	 * @return IData object containing the error data
	 */
	@Override
	public IData toIData() {
		IData iData = IDataFactory.create();

		ValuesEmulator.put(iData, "listenerAlias", getListenerAlias());
		ValuesEmulator.put(iData, "isDisconnected", isDisconnected());
		ValuesEmulator.put(iData, "code", getCode());
		ValuesEmulator.put(iData, "error", getError());
		ValuesEmulator.put(iData, "cause", getCause());

		// CometD-specific
		if (getAdvice() != null) {
			@SuppressWarnings("unchecked")
			IData adviceData = new IDataMap((Map<String, Object>) getAdvice()).getIData();
			ValuesEmulator.put(iData, "advice", adviceData);
		}
		if (getExt() != null) {
			@SuppressWarnings("unchecked")
			IData extData = new IDataMap((Map<String, Object>) getExt()).getIData();
			ValuesEmulator.put(iData, "ext", extData);
		}

		return iData;
	}
}
