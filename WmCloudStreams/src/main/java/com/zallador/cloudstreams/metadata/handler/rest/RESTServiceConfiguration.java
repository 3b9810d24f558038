/*
 * Adds nothing to ServiceConfiguration; the constructor hands the name to the parent unchanged.
 */
package com.zallador.cloudstreams.metadata.handler.rest;

import com.zallador.cloudstreams.metadata.handler.config.ServiceConfiguration;

public class RESTServiceConfiguration extends ServiceConfiguration {

	public RESTServiceConfiguration(String name) {
		super(name);
	}

}
