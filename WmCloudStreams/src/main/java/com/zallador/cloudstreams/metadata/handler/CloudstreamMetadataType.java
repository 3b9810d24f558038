package com.zallador.cloudstreams.metadata.handler;

/**
 * Type of metadata input
 * 
 */

public enum CloudstreamMetadataType {
	/**
	 * The constant names are the values, so renaming one changes its name() and valueOf() form.
	 */
	Rest, Wsdl_11, Wadl, Custom
}
