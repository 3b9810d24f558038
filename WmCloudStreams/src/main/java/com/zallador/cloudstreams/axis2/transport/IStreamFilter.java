package com.zallador.cloudstreams.axis2.transport;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * For each outgoing message, the stream payload is put through all the filters that are configured at the sender. 
 * 
 * Filters are given a stream and return a new stream based on its input stream.
 * 
 * Available StreamFilters:
 * LoggingFilter - writes the contents of the input stream on the log and returns a stream with the same contents.
 * GZipCompressionFilter - zips the contents of the incoming stream and returns a new stream. 
 * 
 * A filter may return the stream that was passed in or a new stream,
 * so always pass the stream returned by one filter on to the next filter.
 *
 */
public interface IStreamFilter {

	/**
	 * The name of the filter for identification purposes.
	 * @return the filter name
	 */
	public String getName();
	
	/**
	 * Filter implementations are given a stream <b>instream</b> to process and return a new (or the same) stream. 
	 * @param instream The stream that need to be filtered.
	 * @return The new (or the same!) stream based on the passed in stream <b>instream</b>.
	 */
	public InputStream filter(InputStream instream) throws IOException ;
}
