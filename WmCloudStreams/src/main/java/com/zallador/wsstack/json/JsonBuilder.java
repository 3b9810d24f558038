package com.zallador.wsstack.json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.json.JSONOMBuilder;

/**
 * The message builder of JSON content: keeps the JSON body as text in the message context
 * property "jsonString" (read by the JSON message data handlers) and gives an empty envelope.
 * Its type marks a JSON response for the message handlers.
 */
public class JsonBuilder extends JSONOMBuilder {
	@Override
	public OMElement processDocument(InputStream in, String contentType, MessageContext msgCtx) throws AxisFault {
		try {
			String charset = contentType == null ? null : BuilderUtil.getCharSetEncoding(contentType);
			msgCtx.setProperty("jsonString", in == null ? "" : new String(in.readAllBytes(), Charset.forName(charset == null ? "UTF-8" : charset)));
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
		return OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope();
	}
}
