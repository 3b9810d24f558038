/*
 * Per-service record of a SOAP connector's WSDL URI and the .model file where the generated WSDL
 * model is stored; SOAPConnectorImpl reads both fields directly.
 */
package com.zallador.cloudstreams.metadata.handler.wsdl11;

import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.DocumentTypeInfo;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

class SOAPDocumentTypeInfo extends DocumentTypeInfo {
	/**
	 * Null for a placeholder WSDL location, and then modelFile stays null and modelExists returns
	 * false.
	 */
	URI wsdlUri;
	File modelFile;

	SOAPDocumentTypeInfo(String serviceName, DocumentModelType serviceType, URI uri, File connectorPath, String packageName) throws com.zallador.cloudstreams.metadata.MetadataHandlerException {
		super(serviceName, serviceType, packageName);
		if (uri != null) {
			wsdlUri = uri;
			String name;
			// Model name for a local WSDL file is taken from the file name

			if (wsdlUri.isAbsolute() && "file".equals(wsdlUri.getScheme().toLowerCase())) {
				name = constructModelName(uri);
			} else {
				name = serviceName;
			}
			// E.g. file:/c/wsdl/orders.wsdl gives orders.wsdl.model, while an http WSDL for
			// service Orders gives Orders.model, both in the connector directory.
			modelFile = new File(connectorPath, name + ".model");
		}
	}

	/**
	 * Keeps the last path segment; a path ending in '/' yields an empty name, so the file becomes
	 * '.model'.
	 */
	private String constructModelName(URI uri) throws com.zallador.cloudstreams.metadata.MetadataHandlerException {
		String name = uri.getPath();
		if (name == null || name.isEmpty()) {
			throw new MetadataHandlerException("Invalid URI: " + uri);
		}
		int index = name.lastIndexOf("/");
		if (index >= 0) {
			name = name.substring(index + 1);
		}
		return name;
	}

	public boolean modelExists() {
		return modelFile != null && modelFile.exists();
	}
	
	public boolean isUseInlineModel() {
		return documentModelType.isUseInlineModel();
	}

	/**
	 * Empty string when there is no URI or it cannot be turned into a URL, e.g. a non-absolute
	 * URI.
	 */
	public String wsdlLocation() {
		String uriString="";
		if(wsdlUri!= null){
			try {
				URL url = wsdlUri.toURL();
				return url.toString();
			} catch (MalformedURLException e) {
			} catch (IllegalArgumentException e) {
			}
		}else{
			return uriString;
		}
		return uriString;
	}
}
