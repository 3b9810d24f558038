/*
 * Turns JAXB validation errors into a RuntimeException whose message, built from logger resource
 * "0501.0256", carries the event text, line and column.
 */
package com.zallador.cloudstreams.metadata.bind;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;

/**
 * This is to provide default error handling for schema validation errors.
 * 
 */
public class DefaultJaxbValidator implements ValidationEventHandler {

	@Override
	public boolean handleEvent(ValidationEvent event) {
		// Only ERROR and FATAL_ERROR stop processing; a WARNING falls through to return true.
		if (event.getSeverity() == ValidationEvent.ERROR || event.getSeverity() == ValidationEvent.FATAL_ERROR) {
			
			ValidationEventLocator locator = event.getLocator();

			String msg = 
			ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage(
					"0501.0256",
					new Object[] { event.getMessage(), locator.getLineNumber(), locator.getColumnNumber() }
					).getMessage() ;
						
			throw new RuntimeException(msg);
		}
		// Returning true tells JAXB to continue after this event.
		return true;
	}
}
