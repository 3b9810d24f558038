package com.zallador.cloudstreams.streaming.api.events;

import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.client.Message;

import java.util.Date;

/**
 * Represents the result of a processing of events from a streaming provider.
 */
public class ListenerCallbackEvent<T extends Message> extends Event<T>
{
	/**
	 * Status is a free-form string; STATUS_RECEIVED from Event is the only value defined here, and
	 * nothing restricts what may be set.
	 */
	String status;
	String statusMessage;
	ClientType type;
	/**
	 * The Date instances are stored and returned as given, not copied, so a caller that later
	 * mutates a Date it passed in or got back changes this event's times.
	 */
	Date startTime;
	Date endTime;
	String connectorId;

	
	/**
	 * Get the status of an event. 
	 * 
	 * @return Constants used to indicate event status.
	 */
	public String getStatus() 
	{
		return status;
	}

	/**
	 * Set the status of an event. 
	 * 
	 * @param status
	 * Values to be used to indicate event status. 
	 */
	public void setStatus(String status) 
	{
		this.status = status;
	}	

	
	/**
	 * Constructor to obtain a result of a processed event.
	 * 
	 * @param msg
	 * The incoming message received by the Streaming client from the provider.
	 * @param subscriber
	 * Name of the subscriber that received the event.
	 * @param type
	 * Type of the Streaming Client that sent the event.
	 * @param statusMessage
	 * A message regarding the status of the event processing. This parameter may be {@code null}.
	 * @param status
	 * Constants used to indicate event status. 
	 * @param startTime
	 * Time when the processing started.
	 * @param endTime
	 * Time when the processing ended.
	 * @param connectorId
	 * Id of the Listener Node.
	 */
	public ListenerCallbackEvent(T msg, String subscriber, ClientType type, String statusMessage, String status,
			Date startTime, Date endTime, String connectorId) 
	{
		// The inherited timestamp is taken here at construction and is separate from startTime and
		// endTime, which the caller supplies and which may be null.
		super(msg, subscriber);
		this.type = type;
		this.statusMessage = statusMessage;
		this.status = status;
		this.startTime = startTime;
		this.endTime = endTime;
		this.connectorId = connectorId;
	}

	/**
	 * The type of a {@link ListenerCallbackEvent} is the type ({@link ClientType}) of the Streaming Client
	 * sending this event.
	 * 
	 * @return The type of this {@link ListenerCallbackEvent}
	 * 
	 * @see ClientType
	 * @see #setType(ClientType)
	 *
	 */
	public ClientType getType() 
	{
		return type;
	}

	/**
	 * The type of a {@link ListenerCallbackEvent} is the type ({@link ClientType}) of the Streaming Client
	 * sending this event.
	 * 
	 * @param type The type of this {@link ListenerCallbackEvent}
	 * 
	 * @see ClientType
	 * @see #getType()
	 *
	 */
	public void setType(ClientType type) 
	{
		this.type = type;
	}

	/**
	 * A message regarding the status of the event processing. This parameter may be {@code null}.
	 * 
	 * @return Message's description or {@code null}.
	 * 
	 * @see #setStatusMessage(String)
	 * 
	 */
	public String getStatusMessage() 
	{
		return statusMessage;
	}

	/**
	 * A message regarding the status of the event processing. This parameter may be {@code null}.
	 * 
	 * @param statusMessage Message's description or {@code null}.
	 * 
	 * @see #getStatusMessage()
	 *
	 */
	public void setStatusMessage(String statusMessage) 
	{
		this.statusMessage = statusMessage;
	}

	/**
     * Time when the processing started.
	 * 
	 * @return This message's starting time 
	 * (as {@link java.util.Date}) or {@code null}.
	 * 
	 * @see #setStartTime(Date)
	 * 
	 */
	public Date getStartTime() 
	{
		return startTime;
	}

	/**
     * Time when the processing started.
	 * 
	 * @param startTime This message's starting time 
	 * (as {@link java.util.Date}) or {@code null}.
	 * 
	 * @see #getStartTime()
	 *
	 */
	public void setStartTime(Date startTime) 
	{
		this.startTime = startTime;
	}

	/**
     * Time when the processing ended.
	 * This attribute may be {@code null}.
	 * 
	 * @return This message's ending time 
	 * (as {@link java.util.Date}) or {@code null}.
	 * 
	 * @see #setEndTime(Date)
	 * 
	 */
	public Date getEndTime() 
	{
		return endTime;
	}

	/**
     * Time when the processing ended.
	 * This attribute may be {@code null}.
	 * 
	 * @param endTime This message's ending time 
	 * (as {@link java.util.Date}) or {@code null}.
	 * 
	 * @see #getEndTime()
	 *
	 */
	public void setEndTime(Date endTime) 
	{
		this.endTime = endTime;
	}

	/**
     * Id of the Listener Node.
	 * 
	 * @return ID of the Listener Node.
	 * 
	 * @see #setConnectorId(String)
	 * 
	 */
	public String getConnectorId() 
	{
		return connectorId;
	}

	/**
     * Id of the Listener Node.
	 * 
	 * @param connectorId ID of the Listener Node.
	 * 
	 * @see #getConnectorId()
	 *
	 */
	public void setConnectorId(String connectorId) 
	{
		this.connectorId = connectorId;
	}
}
