/*
 * Configuration for SOAP connectors. It adds a soapVersion property limited to "1.1" or "1.2",
 * defaulting to "1.1", and falls back to the SOAP default virtual service when none is inherited.
 */
package com.zallador.cloudstreams.metadata.handler.wsdl11;

import com.zallador.cloudstreams.metadata.handler.config.ConfigPropertyType;
import com.zallador.cloudstreams.metadata.handler.config.ConnectorConfiguration;
import com.zallador.cloudstreams.metadata.handler.config.Constants;

public class SOAPConnectorConfiguration extends ConnectorConfiguration {
	@ConfigPropertyType(name = "protocol.soapVersion", allowedValues = { "1.1",
			"1.2" })
	private String soapVersion = "1.1";

	@Override
	public String getDefaultVirtualService() {
		// Only a null inherited value is replaced; any non-null value, even an empty string, is
		// returned unchanged.
		return super.getDefaultVirtualService() == null ? Constants.DEFAULT_SOAP_VIRTUALSERVICE : super.getDefaultVirtualService();
	}

	public String getSoapVersion() {
		return soapVersion;
	}

	public void setSoapVersion(String soapVersion) {
		this.soapVersion = soapVersion;
	}

}
