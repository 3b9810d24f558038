/*
 * Per-interaction configuration adding one boolean property, enableMtom, which accepts only "true"
 * or "false" and defaults to false.
 */
package com.zallador.cloudstreams.metadata.handler.wsdl11;

import com.zallador.cloudstreams.metadata.handler.config.ConfigPropertyType;
import com.zallador.cloudstreams.metadata.handler.config.InteractionConfiguration;

public class SOAPInteractionConfiguration extends InteractionConfiguration {

	@ConfigPropertyType(name = "enableMtom", allowedValues = { "true", "false" }, valueClassType = boolean.class)
	protected boolean enableMtom = false;

	public SOAPInteractionConfiguration(String name) {
		super(name);
	}

	public boolean isEnableMtom() {
		return this.enableMtom;
	}

	public void setEnableMtom(boolean enableMtom) {
		this.enableMtom = enableMtom;
	}
}
