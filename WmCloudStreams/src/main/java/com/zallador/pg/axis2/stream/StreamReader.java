/*
 * Wraps a byte stream of any content so that it can be passed where an XMLStreamReader is
 * expected, while still giving direct access to the bytes. getInputStream and getReader hand out
 * the same underlying stream. The first XML call drains that stream into the data field and builds
 * a parser over a one-element document that holds the escaped text. Every XMLStreamReader method
 * is forwarded to that lazily built parser. After any XML access the raw stream has been read to
 * its end, and the content must then be taken from getData.
 */
package com.zallador.pg.axis2.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A raw (non-XML) message stream. It is passed on as a stream or a character reader in its
 * encoding; read as XML it is one element named StreamConstants.ROOT_DATA_QNAME holding the
 * whole text, which is then read into memory and kept (getData).
 */
public class StreamReader implements XMLStreamReader, StreamConstants {

	/**
	 * All views share this one stream, so bytes consumed through one are gone for the others.
	 */
	private final InputStream inputStream;
	private final String encoding;
	/**
	 * Set by delegate() on the first XML call and kept afterwards; null until then.
	 */
	private String data;
	/**
	 * Built at most once; later calls reuse it, so its cursor position carries over between calls.
	 */
	private XMLStreamReader delegate;

	public StreamReader(InputStream inputStream, String encoding) throws UnsupportedEncodingException {
		// Null means UTF-8; an unknown charset fails here at construction rather than later, when
		// the bytes are decoded.
		this.encoding = (encoding == null) ? "UTF-8" : encoding;
		if (!Charset.isSupported(this.encoding)) {
			throw new UnsupportedEncodingException(this.encoding);
		}
		this.inputStream = inputStream;
	}

	/**
	 * The whole text once it has been read as XML; null while the stream is unread.
	 */
	public String getData() {
		return data;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public Reader getReader() throws UnsupportedEncodingException {
		// Each call wraps the same stream in a new decoder, so a second reader continues where the
		// first stopped rather than at the start.
		return (inputStream == null) ? null : new InputStreamReader(inputStream, encoding);
	}

	private XMLStreamReader delegate() throws XMLStreamException {
		if (delegate == null) {
			try {
				// If an earlier call read the stream but failed to create the parser, data is
				// already set and the stream is not read again.
				if (data == null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// A null stream yields empty text, so the document is just an empty streamData
					// element.
					if (inputStream != null) {
						byte[] buf = new byte[4096];
						// The loop ends only at end of stream, because read into a 4096-byte
						// buffer returns -1 there and never returns 0.
						for (int n; (n = inputStream.read(buf)) > 0;) {
							baos.write(buf, 0, n);
						}
					}
					// Decoded with the charset already checked in the constructor, so this
					// conversion does not fail for an unsupported name.
					data = baos.toString(encoding);
				}
			} catch (IOException e) {
				throw new XMLStreamException(e);
			}
			// The text is escaped before it goes between the tags, so markup in the data stays
			// character content: a<b becomes a&lt;b in the document, and the parser reports a<b
			// again as text.
			String xml = "<s:" + ROOT_DATA_QNAME.getLocalPart() + " xmlns:s=\"" + ROOT_DATA_QNAME.getNamespaceURI()
					+ "\">" + StringEscapeUtils.escapeXml(data) + "</s:" + ROOT_DATA_QNAME.getLocalPart() + ">";
			// A StAX reader starts at START_DOCUMENT, so the first next() moves to the streamData
			// start element.
			delegate = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		}
		return delegate;
	}

	private XMLStreamReader uncheckedDelegate() {
		try {
			return delegate();
		} catch (XMLStreamException e) {
			// Methods whose signatures cannot throw XMLStreamException get the failure as an
			// unchecked IllegalStateException wrapping it.
			throw new IllegalStateException(e);
		}
	}

	public Object getProperty(String name) throws IllegalArgumentException {
		return uncheckedDelegate().getProperty(name);
	}

	/**
	 * Any call from here down can be the one that triggers draining the stream on first use.
	 */
	public int next() throws javax.xml.stream.XMLStreamException {
		return delegate().next();
	}

	public void require(int type, String namespaceURI, String localName) throws javax.xml.stream.XMLStreamException {
		delegate().require(type, namespaceURI, localName);
	}

	public String getElementText() throws javax.xml.stream.XMLStreamException {
		return delegate().getElementText();
	}

	public int nextTag() throws javax.xml.stream.XMLStreamException {
		return delegate().nextTag();
	}

	public boolean hasNext() throws javax.xml.stream.XMLStreamException {
		return delegate().hasNext();
	}

	public void close() throws javax.xml.stream.XMLStreamException {
		delegate().close();
	}

	public String getNamespaceURI(String prefix) {
		return uncheckedDelegate().getNamespaceURI(prefix);
	}

	public boolean isStartElement() {
		return uncheckedDelegate().isStartElement();
	}

	public boolean isEndElement() {
		return uncheckedDelegate().isEndElement();
	}

	public boolean isCharacters() {
		return uncheckedDelegate().isCharacters();
	}

	public boolean isWhiteSpace() {
		return uncheckedDelegate().isWhiteSpace();
	}

	public String getAttributeValue(String namespaceURI, String localName) {
		return uncheckedDelegate().getAttributeValue(namespaceURI, localName);
	}

	public int getAttributeCount() {
		return uncheckedDelegate().getAttributeCount();
	}

	public javax.xml.namespace.QName getAttributeName(int index) {
		return uncheckedDelegate().getAttributeName(index);
	}

	public String getAttributeNamespace(int index) {
		return uncheckedDelegate().getAttributeNamespace(index);
	}

	public String getAttributeLocalName(int index) {
		return uncheckedDelegate().getAttributeLocalName(index);
	}

	public String getAttributePrefix(int index) {
		return uncheckedDelegate().getAttributePrefix(index);
	}

	public String getAttributeType(int index) {
		return uncheckedDelegate().getAttributeType(index);
	}

	public String getAttributeValue(int index) {
		return uncheckedDelegate().getAttributeValue(index);
	}

	public boolean isAttributeSpecified(int index) {
		return uncheckedDelegate().isAttributeSpecified(index);
	}

	public int getNamespaceCount() {
		return uncheckedDelegate().getNamespaceCount();
	}

	public String getNamespacePrefix(int index) {
		return uncheckedDelegate().getNamespacePrefix(index);
	}

	public String getNamespaceURI(int index) {
		return uncheckedDelegate().getNamespaceURI(index);
	}

	public javax.xml.namespace.NamespaceContext getNamespaceContext() {
		return uncheckedDelegate().getNamespaceContext();
	}

	public int getEventType() {
		return uncheckedDelegate().getEventType();
	}

	public String getText() {
		return uncheckedDelegate().getText();
	}

	public char[] getTextCharacters() {
		return uncheckedDelegate().getTextCharacters();
	}

	public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws javax.xml.stream.XMLStreamException {
		return delegate().getTextCharacters(sourceStart, target, targetStart, length);
	}

	public int getTextStart() {
		return uncheckedDelegate().getTextStart();
	}

	public int getTextLength() {
		return uncheckedDelegate().getTextLength();
	}

	/**
	 * Reports what the in-memory parser knows about its string source, not the encoding field that
	 * was used to decode the bytes.
	 */
	public String getEncoding() {
		return uncheckedDelegate().getEncoding();
	}

	public boolean hasText() {
		return uncheckedDelegate().hasText();
	}

	public javax.xml.stream.Location getLocation() {
		return uncheckedDelegate().getLocation();
	}

	public javax.xml.namespace.QName getName() {
		return uncheckedDelegate().getName();
	}

	public String getLocalName() {
		return uncheckedDelegate().getLocalName();
	}

	public boolean hasName() {
		return uncheckedDelegate().hasName();
	}

	public String getNamespaceURI() {
		return uncheckedDelegate().getNamespaceURI();
	}

	public String getPrefix() {
		return uncheckedDelegate().getPrefix();
	}

	public String getVersion() {
		return uncheckedDelegate().getVersion();
	}

	public boolean isStandalone() {
		return uncheckedDelegate().isStandalone();
	}

	public boolean standaloneSet() {
		return uncheckedDelegate().standaloneSet();
	}

	public String getCharacterEncodingScheme() {
		return uncheckedDelegate().getCharacterEncodingScheme();
	}

	public String getPITarget() {
		return uncheckedDelegate().getPITarget();
	}

	public String getPIData() {
		return uncheckedDelegate().getPIData();
	}
}
