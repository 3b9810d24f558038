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

	private final InputStream inputStream;
	private final String encoding;
	private String data;
	private XMLStreamReader delegate;

	public StreamReader(InputStream inputStream, String encoding) throws UnsupportedEncodingException {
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
		return (inputStream == null) ? null : new InputStreamReader(inputStream, encoding);
	}

	private XMLStreamReader delegate() throws XMLStreamException {
		if (delegate == null) {
			try {
				if (data == null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					if (inputStream != null) {
						byte[] buf = new byte[4096];
						for (int n; (n = inputStream.read(buf)) > 0;) {
							baos.write(buf, 0, n);
						}
					}
					data = baos.toString(encoding);
				}
			} catch (IOException e) {
				throw new XMLStreamException(e);
			}
			String xml = "<s:" + ROOT_DATA_QNAME.getLocalPart() + " xmlns:s=\"" + ROOT_DATA_QNAME.getNamespaceURI()
					+ "\">" + StringEscapeUtils.escapeXml(data) + "</s:" + ROOT_DATA_QNAME.getLocalPart() + ">";
			delegate = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		}
		return delegate;
	}

	private XMLStreamReader del() {
		try {
			return delegate();
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e);
		}
	}

	public Object getProperty(String name) throws IllegalArgumentException {
		return del().getProperty(name);
	}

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
		return del().getNamespaceURI(prefix);
	}

	public boolean isStartElement() {
		return del().isStartElement();
	}

	public boolean isEndElement() {
		return del().isEndElement();
	}

	public boolean isCharacters() {
		return del().isCharacters();
	}

	public boolean isWhiteSpace() {
		return del().isWhiteSpace();
	}

	public String getAttributeValue(String namespaceURI, String localName) {
		return del().getAttributeValue(namespaceURI, localName);
	}

	public int getAttributeCount() {
		return del().getAttributeCount();
	}

	public javax.xml.namespace.QName getAttributeName(int index) {
		return del().getAttributeName(index);
	}

	public String getAttributeNamespace(int index) {
		return del().getAttributeNamespace(index);
	}

	public String getAttributeLocalName(int index) {
		return del().getAttributeLocalName(index);
	}

	public String getAttributePrefix(int index) {
		return del().getAttributePrefix(index);
	}

	public String getAttributeType(int index) {
		return del().getAttributeType(index);
	}

	public String getAttributeValue(int index) {
		return del().getAttributeValue(index);
	}

	public boolean isAttributeSpecified(int index) {
		return del().isAttributeSpecified(index);
	}

	public int getNamespaceCount() {
		return del().getNamespaceCount();
	}

	public String getNamespacePrefix(int index) {
		return del().getNamespacePrefix(index);
	}

	public String getNamespaceURI(int index) {
		return del().getNamespaceURI(index);
	}

	public javax.xml.namespace.NamespaceContext getNamespaceContext() {
		return del().getNamespaceContext();
	}

	public int getEventType() {
		return del().getEventType();
	}

	public String getText() {
		return del().getText();
	}

	public char[] getTextCharacters() {
		return del().getTextCharacters();
	}

	public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws javax.xml.stream.XMLStreamException {
		return delegate().getTextCharacters(sourceStart, target, targetStart, length);
	}

	public int getTextStart() {
		return del().getTextStart();
	}

	public int getTextLength() {
		return del().getTextLength();
	}

	public String getEncoding() {
		return del().getEncoding();
	}

	public boolean hasText() {
		return del().hasText();
	}

	public javax.xml.stream.Location getLocation() {
		return del().getLocation();
	}

	public javax.xml.namespace.QName getName() {
		return del().getName();
	}

	public String getLocalName() {
		return del().getLocalName();
	}

	public boolean hasName() {
		return del().hasName();
	}

	public String getNamespaceURI() {
		return del().getNamespaceURI();
	}

	public String getPrefix() {
		return del().getPrefix();
	}

	public String getVersion() {
		return del().getVersion();
	}

	public boolean isStandalone() {
		return del().isStandalone();
	}

	public boolean standaloneSet() {
		return del().standaloneSet();
	}

	public String getCharacterEncodingScheme() {
		return del().getCharacterEncodingScheme();
	}

	public String getPITarget() {
		return del().getPITarget();
	}

	public String getPIData() {
		return del().getPIData();
	}
}
