package com.zallador.cloudstreams.streaming.api.client;

import com.zallador.cloudstreams.streaming.api.client.request.IStreamingRequest;
import com.zallador.cloudstreams.streaming.api.exceptions.ConnectionException;
import com.zallador.cloudstreams.streaming.api.exceptions.StreamingException;

/**
 * T limits send to a single request type. send may be called any number of times before stop.
 */
public interface IStreamingClient<T extends IStreamingRequest> {

	/* 
	 * Implementing classes must be able to send any type of Object to the client, it can be invoked any number of times 
	 */
	public void send(T request) throws ConnectionException, StreamingException;
	
	/*
	 * Stops the client connection, if the connection is alive then brings to down gracefully.
	 */
	public void stop() throws ConnectionException;
	/**
	 * The flag controls whether shutdown messages are ignored when stopping fails.
	 */
	public void stop(boolean ignoreShutdownMessagesOnFailure) throws ConnectionException;
}
