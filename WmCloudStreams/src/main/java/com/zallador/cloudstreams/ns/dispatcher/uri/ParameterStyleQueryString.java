/*
 * Query-string style with no behaviour of its own; both constructors pass straight to the abstract
 * base, and the second also supplies RestResourceDetails to record appended pairs.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import com.zallador.cloudstreams.vs.api.RestResourceDetails;
import com.wm.data.IData;

public class ParameterStyleQueryString extends ParameterStyleAbstractQueryString{

	public ParameterStyleQueryString(IData queryStrData, String resourcePath) {
		super(queryStrData, resourcePath);
	}

	public ParameterStyleQueryString(IData queryStrData, String resourcePath, RestResourceDetails restResourceDetails) {
		super(queryStrData, resourcePath, restResourceDetails);
	}
}
