/*
 * Sends an outgoing Axis2 message through the client connection stored in the message context and
 * turns the reply into the inbound transport stream. The flow first copies connection properties,
 * then builds request headers: custom headers, Accept-Encoding, SOAPAction and Content-Type. The
 * body is then produced either as a stream from the formatter's data source (large-stream mode) or
 * as formatter bytes, optionally gzip-compressed. After filtering, the request is invoked with the
 * HTTP_METHOD property. handleResponse copies the status, headers, content type and charset into
 * the context and publishes the response stream, unwrapped from gzip if needed, on the operation
 * context.
 */
package com.zallador.cloudstreams.axis2.transport;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.axis2.MessageContextUtil;
import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.conn.api.IRequest;
import com.zallador.cloudstreams.conn.api.IResponse;
import com.zallador.cloudstreams.conn.impl.HCMethod;
import com.zallador.cloudstreams.vs.impl.CloudStreamsMultipartFormatter;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.format.MessageFormatterEx;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class RequestSender extends AbstractMessageSender implements
		IRequestSender {

	@Override
	public void sendRequest(final MessageContext msgCtx) throws Exception {
		OMOutputFormat outFormat = getOutputFormat(msgCtx);
		MessageFormatter messageFormatter = TransportUtils
				.getMessageFormatter(msgCtx);
		// getOutConnection throws instead of returning null, so with the methods shown the null
		// check below passes whenever execution reaches it.
		IClientConnection conn = getOutConnection(msgCtx);

		if (conn != null) {
			// Connection properties are applied before the request is created, so any setting the
			// connection reads at creation time is already in place.
			initConnectionProps(msgCtx, conn);

			final IRequest request = conn.createRequest();
			// The anonymous setter routes each custom header into this request's properties.
			addCustomHttpHeaders(new IHeaderSetter() {
				@Override
				public void setHeader(String key, String val) {
					request.addProperty(key, val);
				}
			}, msgCtx);

			// Add Accept-Encoding header
			if (msgCtx.isPropertyTrue(HTTPConstants.MC_ACCEPT_GZIP)) {
				coreLogger.trace("0101.0003", new Object[] { HTTPConstants.HEADER_ACCEPT_ENCODING, HTTPConstants.COMPRESSION_GZIP });
				request.addProperty(HTTPConstants.HEADER_ACCEPT_ENCODING, HTTPConstants.COMPRESSION_GZIP);
			}
			
			// The formatted SOAP action is reused below as the third argument when the formatter
			// computes the Content-Type.
			String soapAction = setupSoapAction(msgCtx, outFormat,
					messageFormatter, request);

			// For a non-REST multipart message, the branch below adds Content-Type again from the
			// same formatter call.
			if ((messageFormatter != null)
					&& (messageFormatter instanceof CloudStreamsMultipartFormatter)) {
				request.addProperty(HTTPConstants.HEADER_CONTENT_TYPE,
						messageFormatter.getContentType(msgCtx, outFormat,
								soapAction));
			}

			// May be null; it is passed unchanged to doInvoke and checked only on the gzip path.
			String httpMethod = (String) msgCtx.getProperty("HTTP_METHOD");
			coreLogger.debug("0101.0004", httpMethod);

			if (!msgCtx.isDoingREST()) {
				String contentType = messageFormatter.getContentType(msgCtx,
						outFormat, soapAction);
				if (StringUtils.isNotEmpty(contentType)) {
					request.addProperty(HTTPConstants.HEADER_CONTENT_TYPE, contentType);
				}
			}
			InputStream reqStream = null;
			try {
				// The large-stream path reads the body straight from the formatter's data source
				// without building a byte array, so gzip request compression is never applied
				// here.
				if (PGAxisOperationClient.isLargeStreamEnabled()
						&& (messageFormatter instanceof MessageFormatterEx)) {
					reqStream = ((MessageFormatterEx) messageFormatter)
							.getDataSource(msgCtx, outFormat, soapAction)
							.getInputStream();
					// The soft reference from the reservation is looked up in the current
					// ReservationAgent, and the returned reservation's stream replaces the
					// original.
					if (reqStream instanceof ReservationInputStream) { // Make
																		// sure
																		// you
																		// get
																		// a
																		// hard
																		// ref
																		// to
																		// the
																		// InStream
						reqStream = ReservationAgent
								.current()
								.getReservation(
										((ReservationInputStream) reqStream)
												.getReservation()
												.getSoftReference())
								.getInputStream();
					}
				} else {
					try {
						byte[] outBytes = messageFormatter.getBytes(msgCtx,
								outFormat);
						// HTTP_METHOD is read only when gzip is requested, so a null method fails
						// only then. Any failure in this block is logged and rethrown.
						if (msgCtx.isPropertyTrue(HTTPConstants.MC_GZIP_REQUEST)
								&& !httpMethod.equalsIgnoreCase("GET")) {
							coreLogger.trace("0101.0003", new Object[] { HTTPConstants.HEADER_CONTENT_ENCODING,
									HTTPConstants.COMPRESSION_GZIP });
							request.addProperty(HTTPConstants.HEADER_CONTENT_ENCODING, HTTPConstants.COMPRESSION_GZIP);
							// Compression is done fully in memory: the gzip output is buffered and
							// then wrapped as the request stream.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							compressWithGZip(outBytes, baos);
							reqStream = new ByteArrayInputStream(
									baos.toByteArray());
						} else {
							// The body is decoded with the platform default charset only when
							// trace is on, so no string is built otherwise.
							if (coreLogger.isTraceEnabled()) {
								coreLogger.trace("0101.0006", new String(
										outBytes));
							}
							reqStream = new ByteArrayInputStream(outBytes);
						}
					} catch (Exception e) {
						ServerAPI.logError(e);
						throw e;
					}
				}
				// filterContents takes whichever stream either branch built; its result is both
				// what gets sent and what the finally block closes.
				reqStream = filterContents(reqStream);

				request.setRequestStream(reqStream);

				IResponse response = doInvoke(conn, request, httpMethod);
				handleResponse(msgCtx, response);
			} finally {
				// The request stream is closed even when invoke or response handling throws; the
				// response stream is not closed here because it is handed to the operation
				// context.
				IOUtils.closeQuietly(reqStream);
			}
		}
	}

	/**
	 * Wraps the method name in an HCMethod; subclasses can override this to change how the call is
	 * made.
	 */
	protected IResponse doInvoke(IClientConnection conn, IRequest request,
			String httpMethod) throws IOException {
		return conn.invoke(new HCMethod(httpMethod), request);
	}

	@Override
	public void cleanup() {

	}

	@Override
	public void stop() {

	}

	protected void handleResponse(MessageContext inMsgCtx,
			IResponse resp) throws Exception {
		InputStream resStream = resp.getResponseStream();
		// Body presence is recorded before a null stream is replaced by an empty one, because the
		// gzip check needs to know whether a real body exists.
		boolean hasBody = (resStream != null);
		if (resStream == null) {
			resStream = new ByteArrayInputStream(new byte[0]);
		}
		inMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, resp.getResponseCode());
		inMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, resp.getResponseCodeReason());

		// When the response has no header map, no content type or charset is set, but the stream
		// is still published below.
		Map<String, String> resHdrs = resp.getProperties();
		if (resHdrs != null) {
			inMsgCtx.setProperty(MessageContext.TRANSPORT_HEADERS, resHdrs);
			String contentType = getHeaderValue(HTTPConstants.HEADER_CONTENT_TYPE, resHdrs);

			if (contentType != null) {
				// The content type is stored on this context and also on the operation's "In"
				// message context when both exist.
				inMsgCtx.setProperty("ContentType", contentType);

				OperationContext opCtx = inMsgCtx.getOperationContext();
				if (opCtx != null) {
					MessageContext respMsgCtx = opCtx
							.getMessageContext("In");
					if (respMsgCtx != null) {
						respMsgCtx.setProperty("ContentType", contentType);
					}
				}
			}

			String contentEncoding = getHeaderValue(HTTPConstants.HEADER_CONTENT_ENCODING, resHdrs);
			String contentLengthStr = getHeaderValue(HTTPConstants.HEADER_CONTENT_LENGTH, resHdrs);

			long contentLength = 0L;
			if (StringUtils.isNotBlank(contentLengthStr)) {
				// A Content-Length that is not a number makes parseLong throw a
				// NumberFormatException out of this method.
				contentLength = Long.parseLong(contentLengthStr.trim());
			}
			// A gzip body is unwrapped unless Content-Length is present and not positive, so a
			// chunked gzip response without that header is also unwrapped. A reply without a body
			// (HEAD, 204) has no gzip header to read.
			if ((HTTPConstants.COMPRESSION_GZIP.equalsIgnoreCase(contentEncoding))
					&& ((contentLength > 0L) || (StringUtils.isBlank(contentLengthStr) && hasBody))) {
				resStream = new GZIPInputStream(resStream);
			} else {
				coreLogger.trace("0101.0005", contentEncoding);
			}

			String charSetEncoding = BuilderUtil
					.getCharSetEncoding(contentType);

			inMsgCtx.setProperty("CHARACTER_SET_ENCODING", charSetEncoding);
		}
		OperationContext opContext = inMsgCtx.getOperationContext();
		if (opContext != null) {
			// The stream is published under TRANSPORT_IN so the inbound message builder reads the
			// reply from the operation context.
			opContext.setProperty(MessageContext.TRANSPORT_IN, resStream);
		}
	}

	/**
	 * The SOAPAction header is added only for SOAP 1.1 with a non-empty action, but the formatted
	 * value is returned in every case, even when empty.
	 */
	protected String setupSoapAction(MessageContext msgCtx,
			OMOutputFormat outFormat, MessageFormatter messageFormatter,
			IRequest request) {
		String soapActionString = MessageContextUtil.findSOAPAction(msgCtx);
		String soapAction = messageFormatter.formatSOAPAction(msgCtx,
				outFormat, soapActionString);
		if ((StringUtils.isNotEmpty(soapAction)) && msgCtx.isSOAP11()) {
			request.addProperty(HTTPConstants.HEADER_SOAP_ACTION, soapAction);
		}
		coreLogger.debug("0101.0003", new Object[] { HTTPConstants.HEADER_SOAP_ACTION, soapAction });
		return soapAction;
	}

	protected void initConnectionProps(MessageContext msgCtx,
			IClientConnection conn) {
		// Only a Map value is used; any other value, or none, leaves the connection untouched.
		// Keys are converted with toString.
		Object connProps = msgCtx.getOptions().getProperty(
				Constants.CLS_CONNECTION_PROPS);
		if ((connProps instanceof Map)) {
			Map<?, ?> props = (Map<?, ?>) connProps;
			for (Object key : props.keySet()) {
				Object val = props.get(key);
				conn.setProperty(key.toString(), val);
				coreLogger.trace("0101.0007", new Object[] { key, val });
			}
		}
	}

	protected IClientConnection getOutConnection(MessageContext mc) {
		IClientConnection conn = getConnection(mc);
		if (conn == null) {
			throw new RuntimeException(
					CORE_LOG_RES.newMessage("0101.0038").getMessage());
		}

		return conn;
	}

	/**
	 * Returns null when the property is absent; a value of another type fails with
	 * ClassCastException.
	 */
	protected IClientConnection getConnection(MessageContext mc) {
		return (IClientConnection) mc
				.getProperty(Constants.CLOUDSTREAMS_CONNECTION_CLIENT);
	}
}
