package com.zallador.cloudstreams.vs.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMText;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.MessageContext;

/**
 * Builds the element of a binary (file or stream) part of a multipart request: an element with the
 * part's name holding the data as optimized binary text, whose data handler carries the file name
 * and content type, so that the multipart formatter writes it as
 * form-data; name="part"; filename="file".
 */
class MultipartBinaryBuilder implements Builder {

	private final String uriNamespace;
	private final String localName;
	private final String fileName;
	private final String contentType;

	MultipartBinaryBuilder(String uriNamespace, String localName, String fileName, String contentType) {
		this.uriNamespace = uriNamespace;
		this.localName = localName;
		this.fileName = fileName;
		this.contentType = contentType;
	}

	/**
	 * Reads the whole stream. The content type given here is used only when none was set at
	 * construction.
	 */
	@Override
	public OMElement processDocument(InputStream inputStream, String contentType, MessageContext messageContext)
			throws AxisFault {
		final byte[] data;
		try {
			data = inputStream.readAllBytes();
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
		String type = this.contentType != null ? this.contentType : contentType;
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMNamespace ns = factory.createOMNamespace(uriNamespace == null ? "" : uriNamespace, "");
		OMElement element = factory.createOMElement(localName, ns);
		OMText text = factory.createOMText(new DataHandler(new BytesDataSource(data, type, fileName)), true);
		element.addChild(text);
		return element;
	}

	private static final class BytesDataSource implements DataSource {
		private final byte[] data;
		private final String type;
		private final String name;

		BytesDataSource(byte[] data, String type, String name) {
			this.data = data;
			this.type = type;
			this.name = name;
		}

		@Override
		public InputStream getInputStream() {
			return new ByteArrayInputStream(data);
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			throw new IOException("read-only data source");
		}

		@Override
		public String getContentType() {
			return type;
		}

		@Override
		public String getName() {
			return name;
		}
	}
}
