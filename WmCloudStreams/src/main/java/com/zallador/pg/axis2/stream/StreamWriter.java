/*
 * Opens a StAX writer on a byte stream in the output format's charset, and wraps it so it can be
 * used wherever an XMLStreamWriter is expected.
 */
package com.zallador.pg.axis2.stream;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.util.stax.wrapper.XMLStreamWriterWrapper;

/**
 * XML writer onto an output stream in the character set of the output format (UTF-8 when it
 * names none).
 */
public class StreamWriter extends XMLStreamWriterWrapper {

	public StreamWriter(OutputStream out, OMOutputFormat format) throws UnsupportedEncodingException {
		// The helpers are static because they run inside the super call, before this instance
		// exists.
		super(create(out, encodingOf(format)));
	}

	private static String encodingOf(OMOutputFormat format) throws UnsupportedEncodingException {
		String enc = (format == null || format.getCharSetEncoding() == null) ? "UTF-8" : format.getCharSetEncoding();
		// Checked up front so that an unknown charset surfaces as UnsupportedEncodingException
		// instead of a factory error.
		if (!Charset.isSupported(enc)) {
			throw new UnsupportedEncodingException(enc);
		}
		return enc;
	}

	private static javax.xml.stream.XMLStreamWriter create(OutputStream out, String encoding)
			throws UnsupportedEncodingException {
		try {
			return XMLOutputFactory.newInstance().createXMLStreamWriter(out, encoding);
		} catch (XMLStreamException e) {
			// A factory failure is reported as the same checked exception, with the original kept
			// as its cause.
			UnsupportedEncodingException uee = new UnsupportedEncodingException(encoding);
			uee.initCause(e);
			throw uee;
		}
	}
}
