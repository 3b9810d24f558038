package com.zallador.wsstack.json;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.json.JSONMessageFormatter;

/**
 * The message formatter of JSON content: writes the JSON text that the JSON message data handler
 * put into the message context property "jsonString"; without it, the message element in the
 * mapped convention (Axis2's JSONMessageFormatter). Its type marks a JSON request for the message
 * handlers.
 */
public class JsonFormatter extends JSONMessageFormatter {
	@Override
	public byte[] getBytes(MessageContext msgCtx, OMOutputFormat format) throws AxisFault {
		Object json = msgCtx.getProperty("jsonString");
		if (!(json instanceof String)) return super.getBytes(msgCtx, format);
		return ((String) json).getBytes(Charset.forName(format.getCharSetEncoding() == null ? "UTF-8" : format.getCharSetEncoding()));
	}

	@Override
	public void writeTo(MessageContext msgCtx, OMOutputFormat format, OutputStream out, boolean preserve) throws AxisFault {
		if (!(msgCtx.getProperty("jsonString") instanceof String)) { super.writeTo(msgCtx, format, out, preserve); return; }
		try {
			out.write(getBytes(msgCtx, format));
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
	}
}
