/*
 * Reads and writes string values inside a CloudStreamsMessage, addressed by a path taken from a
 * ValueType's content value. Both directions first resolve the message part that holds the path.
 * Writes then hand that part and its NSRecord metadata to an XPathServiceMappingHandler, while
 * reads pull the node straight out of the part.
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

public class XPathConnectionMappingHandler extends AbstractMappingHandler {
	
	private CloudStreamsMessage message;
	private XPathServiceMappingHandler xPathHandler = null;
	
	XPathConnectionMappingHandler(IClientConnection connection, CloudStreamsMessage message) {
		super(connection);
		this.message = message;
		// Built with no service node, context or pipeline; only its putValue is used here, always
		// on containers this class has already resolved.
		xPathHandler = new XPathServiceMappingHandler(null, null, null);
	}
	
	public void applyMappingValue(ValueType valueType, Object value) throws MappingException {
		
		String fieldXPath = valueType.contentValue();
		IData containerIData = findElement(fieldXPath);
		
		// A missing message and a missing part both end up here, so a write never goes ahead
		// without a container.
		if (containerIData == null) {
			throw new MappingException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0066", new String[] { fieldXPath }).getMessage());
		}
		
		// The value is cast to String, so callers must pass a String or null.
		xPathHandler.putValue(findElementMetadata(fieldXPath), fieldXPath, (String) value, containerIData);
	} 
	
	public Object fetchMappingValue(ValueType valueType) {
		
		String xpathValue = valueType.contentValue();
		IData contentIData = findElement(xpathValue);
		String fieldValue = null;
		
		if (contentIData != null) {
			Object node = IDataWmPathProcessor.getNode(contentIData, xpathValue);
			// Null is returned when there is no message or part; otherwise the node found must be
			// a String or absent.
			fieldValue = (String) node;
		}
		
		return fieldValue;
	}

	private IData findElement(String fieldXPath) {
		if (message != null) {
			return message.getMessagePart(fieldXPath);
		} else {
			return null;
		}
	}
	
	private NSRecord findElementMetadata(String fieldXPath) {
		if (message != null) {
			return message.getMessagePartMetadata(fieldXPath);
		}else {
			return null;
		}
	}
}
