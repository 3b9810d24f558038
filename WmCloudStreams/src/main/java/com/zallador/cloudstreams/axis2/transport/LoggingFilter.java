package com.zallador.cloudstreams.axis2.transport;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Level;

/**
 * Logs the contents of the filtered stream when the logger is set to the configured level.
 */
public class LoggingFilter implements IStreamFilter, ICloudStreamsLogger {

	String name = LoggingFilter.class.getSimpleName();
	Level logLevel = Level.DEBUG;

	
	/**
	 * Returns the name of this filter.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Reads the whole stream, logs it and returns a new stream with the same contents.
	 * @param instream - the stream to be filtered
	 * @return - a new stream based on the input stream
	*/
	public InputStream filter(InputStream instream) throws IOException {

		// The stream is read in full even when nothing is logged. The caller then needs the
		// returned copy, which holds the same bytes.
		byte[] bytes = IOUtils.toByteArray(instream);
		// Logs only when the logger level equals logLevel exactly. With the default DEBUG, a
		// logger set to TRACE logs nothing. Bytes are decoded with the platform default charset.
		if(coreLogger.getLevel().equals(logLevel))
			coreLogger.log(logLevel, "0101.0009", new String(bytes, Charset.defaultCharset()));
		
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * Sets the level at which the contents are logged.
	 * @param logLevel
	 */
	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}
	
	/**
	 * Sets the name of this filter.
	 */
	public void setName(String name) {
		this.name = name;
	}
}
