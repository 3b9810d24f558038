/*
 * Returns a REST default virtual service when the parent configuration has none set, otherwise the
 * parent's own value.
 */
package com.zallador.cloudstreams.metadata.handler.rest;

import com.zallador.cloudstreams.metadata.handler.config.ConnectorConfiguration;
import com.zallador.cloudstreams.metadata.handler.config.Constants;

public class RESTConnectorConfiguration extends ConnectorConfiguration  {

	public RESTConnectorConfiguration() {
	}
	
	@Override
	public String getDefaultVirtualService() {
		// The parent getter is called twice, so any non-null value it returns passes through
		// unchanged.
		return super.getDefaultVirtualService()==null?Constants.DEFAULT_REST_VIRTUALSERVICE:super.getDefaultVirtualService();
	}
	
}
