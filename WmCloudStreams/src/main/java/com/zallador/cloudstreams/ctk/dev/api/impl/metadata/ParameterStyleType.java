/*
 * Underlying kinds of parameter that ParameterStyleDescriptor maps its styles onto.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata;

public enum ParameterStyleType {
	QUERYSTRING_PARAM,
	URI_CONTEXT,
	FORM_ENCODED_PARAM,
	CFG_PARAM
	;
}
