/*
 * Contract: init reads pipeline inputs, then parse processes them.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi;

import com.wm.data.IData;

public interface OpenAPIHandler {
	public void init(IData pipeline);
	
	public void parse() throws Exception;
	
}
