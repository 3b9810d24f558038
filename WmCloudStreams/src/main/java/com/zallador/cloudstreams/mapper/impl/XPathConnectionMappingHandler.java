/*
 * Maps values into and out of one CloudStreams message, using the ValueType content as a path.
 * Both directions first fetch the message part at that path; writes hand the part and its record
 * metadata to XPathServiceMappingHandler.putValue, reads take the node straight from the part.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.connection.handlers.CloudStreamsMessage;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.wm.data.IData;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSRecord;

class XPathConnectionMappingHandler extends AbstractMappingHandler {

	private CloudStreamsMessage message;
	private XPathServiceMappingHandler xPathHandler = null;

	XPathConnectionMappingHandler(IClientConnection connection, CloudStreamsMessage message) {
		super(connection);
		this.message = message;
		// Built without service node, context or pipeline because only putValue is called, and
		// putValue reads none of them.
		xPathHandler = new XPathServiceMappingHandler(null, null, null);
	}

	@Override
	public void applyMappingValue(ValueType valueType, Object value) throws MappingException {
		String fieldXPath = valueType.contentValue();
		IData containerIData = findElement(fieldXPath);
		// A missing message also lands here, since findElement then returns null.
		if (containerIData == null) {
			throw new MappingException(
					ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0066", new String[] { fieldXPath }).getMessage());
		}

		// A value that is neither a String nor null fails this cast with a ClassCastException.
		xPathHandler.putValue(findElementMetadata(fieldXPath), fieldXPath, (String) value, containerIData);
	}

	@Override
	public Object fetchMappingValue(ValueType valueType) {
		String xpathValue = valueType.contentValue();
		IData contentIData = findElement(xpathValue);
		String fieldValue = null;
		if (contentIData != null) {
			fieldValue = (String) IDataWmPathProcessor.getNode(contentIData, xpathValue);
		}
		return fieldValue;
	}

	private IData findElement(String fieldXPath) {
		if (message != null) {
			return message.getMessagePart(fieldXPath);
		}
		return null;
	}

	private NSRecord findElementMetadata(String fieldXPath) {
		if (message != null) {
			return message.getMessagePartMetadata(fieldXPath);
		}
		return null;
	}
}
