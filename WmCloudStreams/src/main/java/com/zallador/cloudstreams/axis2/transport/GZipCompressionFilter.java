/*
 * Reads a whole stream into memory, GZIP-compresses it, and returns the compressed bytes as a new
 * stream for the next filter in the sender's chain.
 */
package com.zallador.cloudstreams.axis2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class GZipCompressionFilter implements IStreamFilter {

	
	@Override
	public String getName() {
		return GZipCompressionFilter.class.getSimpleName();
	}
	
	
	@Override
	public InputStream filter(InputStream instream) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Empty input still produces a valid GZIP stream holding only header and trailer.
		byte[] bytes = IOUtils.toByteArray(instream);
		GZIPOutputStream gzipOs = null;
				
		try {
			
			gzipOs = new GZIPOutputStream(baos);
			gzipOs.write(bytes);
			
			// Writes the remaining deflated data and the GZIP trailer into baos before its bytes
			// are taken.
			gzipOs.finish();
			gzipOs.flush();
				
		} finally {
			IOUtils.closeQuietly(gzipOs);
			IOUtils.closeQuietly(baos);
		}

		return new ByteArrayInputStream(baos.toByteArray());
	}

	
	
}
