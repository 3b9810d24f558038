/*
 * Adds nothing to InteractionConfiguration; the constructor hands the name to the parent
 * unchanged.
 */
package com.zallador.cloudstreams.metadata.handler.rest;

import com.zallador.cloudstreams.metadata.handler.config.InteractionConfiguration;

public class RESTInteractionConfiguration extends InteractionConfiguration {

	public RESTInteractionConfiguration(String name) {
		super(name);
	}

}
