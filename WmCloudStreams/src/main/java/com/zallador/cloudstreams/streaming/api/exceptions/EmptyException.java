package com.zallador.cloudstreams.streaming.api.exceptions;

/**
 * Indicates that the request returned with an empty result. No 
 * events are ready at the moment for the current client instance.
 */
public class EmptyException extends Exception 
{
	/**
	 * A fixed serial version keeps serialized instances readable as long as the class shape stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

}
