package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.zallador.cloudstreams.ctk.dev.api.ResourceErrorCode;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;

public class ImportException extends ResourceException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of ImportException from message. 
	 *
	 * @param message
	 *            String message
	 */
	public ImportException(String message) {
		// Every import failure carries the INVALID_INPUT error code, whatever its actual cause.
		super(ResourceErrorCode.INVALID_INPUT, message);

	}
}
