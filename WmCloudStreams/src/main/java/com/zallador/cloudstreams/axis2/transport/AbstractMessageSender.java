package com.zallador.cloudstreams.axis2.transport;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.TransportUtils;
import org.apache.commons.io.IOUtils;

/**
 * Contains shared code used to send messages over a transport.
 *
 */
public abstract class AbstractMessageSender implements ICloudStreamsLogger {
	Set<IStreamFilter> streamFilters;
	/**
	 * Compile the output format from the message context.
	 * @param msgContext - the message context.
	 * @return The output format.
	 */
    protected OMOutputFormat getOutputFormat(MessageContext msgContext) {
        OMOutputFormat format = new OMOutputFormat();
		// The MTOM, SwA and REST flags are written back to the context first, because the format
		// settings below read them from the context.
		msgContext.setDoingMTOM(TransportUtils.doWriteMTOM(msgContext));
		msgContext.setDoingSwA(TransportUtils.doWriteSwA(msgContext));
		msgContext.setDoingREST(TransportUtils.isDoingREST(msgContext));

        format.setSOAP11(msgContext.isSOAP11());
        format.setDoOptimize(msgContext.isDoingMTOM());
        format.setDoingSWA(msgContext.isDoingSwA());
        format.setCharSetEncoding(TransportUtils.getCharSetEncoding(msgContext));

        // A boundary set on the context replaces the one the format would pick. The property must
        // hold a String, or the cast fails.
        Object mimeBoundaryProperty = msgContext.getProperty("mimeBoundary");
        if (mimeBoundaryProperty != null) {
            format.setMimeBoundary((String) mimeBoundaryProperty);
        }

        return format;
    }
    
    /**
     * Compresses bytes into out and returns the gzip stream. For null or empty bytes nothing is
     * written and null is returned. The gzip stream, and with it out, is closed in finally before
     * the caller gets it.
     */
    protected OutputStream compressWithGZip(byte[] bytes, OutputStream out) throws AxisFault {
		OutputStream os = null;
		
		if (bytes != null && bytes.length > 0) {
			try {
				os = new GZIPOutputStream(out);
				// finish() below writes the gzip trailer; without it the bytes are not a complete
				// gzip stream.
				os.write(bytes);
				
				((GZIPOutputStream) os).finish();
				os.flush();
			}
			catch (IOException e) {
				// The IOException is not attached to the fault as its cause.
				throw new AxisFault("Could not compress response");
			}
			finally {
				IOUtils.closeQuietly(os);
			}
		}
		
		return os;
	}
    
    protected void addCustomHttpHeaders(IHeaderSetter setter, MessageContext msgCtx) {
		// Only a Map value adds headers; null or any other type adds none. Keys and values are
		// cast to String, so other types fail with ClassCastException.
		Object httpHeadersObj = msgCtx.getProperty("TRANSPORT_HEADERS");
		
		// The check would return false if httpHeadersObj is null.
		if (httpHeadersObj instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, String> httpHeaders = (Map<String, String>) httpHeadersObj;
			
			for (Object entryObj : httpHeaders.entrySet()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>) entryObj;
				String key = entry.getKey();
				String value = entry.getValue();
				setter.setHeader(key, value);
			}
		}
	}
    
    /**
	 * Passes the stream through each configured stream filter in turn. A filter that fails
	 * is logged and skipped.
	 * 
	 * @param stream the stream to filter
	 * @return the stream returned by the last filter, or the given stream if there are no filters
	 */
	protected InputStream filterContents(InputStream stream) {

		InputStream filteredStream = stream;
		// Filters run in the set's iteration order, which the default HashSet does not define.
		for(IStreamFilter filter : getStreamFilters()) {
			try {

				coreLogger.debug("0101.0010", filter.getName());
				// Each filter gets the previous filter's output. A failing filter leaves
				// filteredStream unchanged, so the next filter gets the same input.
				filteredStream = filter.filter(filteredStream);

			} catch (IOException e) {

				coreLogger.error("0101.0011", filter.getName(), e);

			}
		}

		return filteredStream;
	}
	
	public Set<IStreamFilter> getStreamFilters() {
		if(streamFilters == null)
			streamFilters = new HashSet<IStreamFilter>();

		return streamFilters;
	}

	public void setStreamFilters(Set<IStreamFilter> streamFilters) {
		this.streamFilters = streamFilters;
	}
	
	protected String getHeaderValue (String hdrName, Map<String, String> values)
	{
		// A null name, a null or empty map, or no match all return "", not null. Names match
		// ignoring case, so "content-type" finds "Content-Type". The first match in key-set order
		// wins.
		String hdrVal = "";
		
		if (null == hdrName || null == values || values.isEmpty())
			return hdrVal;
		
		Set<String> names = values.keySet ();
		for (String name:names) {
			if (hdrName.equalsIgnoreCase (name)) {
				hdrVal = values.get (name);
				break;
			}
		}
		
		return hdrVal;
	}
	
	interface IHeaderSetter {
		public void setHeader(String name, String value);
	}
}
