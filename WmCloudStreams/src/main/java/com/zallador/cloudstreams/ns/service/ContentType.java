/*
 * Defines content types as a label and value pair, with four keys naming request and response
 * direction.
 */
package com.zallador.cloudstreams.ns.service;

public interface ContentType {		
	  
		static final String INBOUND_REQUEST = "INBOUND_REQUEST";
		static final String OUTBOUND_REQUEST = "OUTBOUND_REQUEST";
		static final String INBOUND_RESPONSE = "INBOUND_RESPONSE";
		static final String OUTBOUND_RESPONSE = "OUTBOUND_RESPONSE";
		
		String getLabel();
		String getValue();
	}
