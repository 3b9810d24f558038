package com.zallador.pg.diag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Will perform the zip compression operation to a temporary file and then
 * returns an input stream for further processing.
 * Callers should invoke the {@link #close()} method when finished. Especially if an exception has been thrown.
 *
 */
class DiagnosticZipBuilder {
	protected List<ResourceEntry> entries = null;
	protected ResourceEntry currentResource = null;
	/**
	 * Reset to -1 after the last entry, so another pass over the same builder starts again at the
	 * first resource.
	 */
	protected int currentEntryIndex = -1;
	protected ZipOutputStream zipOutStream = null;


	public DiagnosticZipBuilder() {
		entries = new ArrayList<ResourceEntry>();
	}

	public void addResource(ResourceEntry resource) {
		if (resource != null) {
			entries.add(resource);
		}
	}

	public void addResources(Collection<ResourceEntry> resources) {
		if (resources != null) {
			entries.addAll(resources);
		}
	}

	/**
	 * Writes each resource to the zipped
	 * data stream.
	 * Callers should close the returned stream
	 * @return InputStream a bytestream suitable to be embedded as data in the output stream.
	 * @throws IOException
	 */
	InputStream getCompressedDataStream(File tempFile)
			throws IOException {
		FileOutputStream outStream = null;
		FileInputStream inStream = null;

		try {
			//	create temp file with the status details
			outStream = new FileOutputStream(tempFile);
			zipOutStream = new ZipOutputStream(outStream);
			// The first advance opens entry 0. Each write then advances, so the loop ends once the
			// index passes the last entry. With no entries nothing is written.
			do {
				//	bootstrap
				if (currentResource == null) {
					advanceToNextZipEntry();
				}
				writeCurrentEntryToOutStream();
			} while (currentResource != null);
		} finally {
			// The zip must be closed before the file is reopened for reading, since closing writes
			// the zip's central directory.
			if (zipOutStream != null) {
				zipOutStream.flush();
				zipOutStream.close();
			}
			if (outStream != null) {
				outStream.close();
			}
		}

		// The caller owns this stream and must close it.
		inStream = new FileInputStream(tempFile);

		return inStream;
	}

	/**
	 * Closes any open resource and zip entry, then moves to the next
	 * resource and starts its zip entry.
	 * @throws IOException
	 */
	private void advanceToNextZipEntry() throws IOException {
		if (currentResource != null) {
			//	close the current resource
    		InputStream resourceStream = currentResource.getInputStream();
    		resourceStream.close();

			zipOutStream.closeEntry();
		}

    	currentEntryIndex++;
    	if (currentEntryIndex < entries.size()) {
        	currentResource = entries.get(currentEntryIndex);

        	ZipEntry ze = new ZipEntry(currentResource.getName());
        	zipOutStream.putNextEntry(ze);
        } else {
        	currentResource = null;
        	// Clearing the current resource is what ends the loop in getCompressedDataStream.
        	currentEntryIndex = -1;
        }
	}

	/**
	 * Will write the entire contents of the resource input stream to the zipped
	 * output stream. Then the resource stream will be closed and the
	 * next resource selected.
	 *
	 */
	private void writeCurrentEntryToOutStream() throws IOException{
		if (currentResource != null) {
			int len;
			int bufferSize= 4096;

			InputStream resourceStream = currentResource.getInputStream();
			try {
				byte[] buffer = new byte[bufferSize];
			    do {
			      len = resourceStream.read(buffer);
			      if (len > 0) {
			          zipOutStream.write(buffer, 0, len);
			      }
			    } while (len > 0);
			} finally {
				if (resourceStream != null) {
					resourceStream.close();
				}
				// Advancing in finally closes the zip entry even when reading the resource fails;
				// the exception still propagates.
				advanceToNextZipEntry();
				zipOutStream.flush();
			}
		}
	}

	/**
	 * Perform any tidy up operations on the zip stream.
	 */
	public void close() throws IOException {
		if (currentResource != null) {
			advanceToNextZipEntry();
		}
		if (zipOutStream != null) {
			zipOutStream.flush();
			zipOutStream.close();
		}
	}
}
