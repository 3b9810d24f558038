/*
 * Holds the per-service document-type info of a REST connector plus the resolved schema URI; a
 * null URI marks a service that has no schema.
 */
package com.zallador.cloudstreams.metadata.handler.rest;

import com.zallador.cloudstreams.metadata.handler.DocumentTypeInfo;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;

import java.net.URI;

class RESTDocumentTypeInfo extends DocumentTypeInfo {

    URI uriPath;

    RESTDocumentTypeInfo(String serviceName, DocumentModelType serviceType, URI uri, String packageName) {
		super(serviceName, serviceType, packageName);
		this.uriPath = uri;
	}

	public boolean containsSchemaFile() {
		return uriPath != null;
	}
}
