/*
 * Per-service SOAP configuration. soap.binding.port selects the WSDL port in
 * SOAPConnectorImpl.extractPort, and with null the first port is taken. soap.model.compliance, one
 * of lax, strict or none and defaulting to lax, is passed to document type generation.
 */
package com.zallador.cloudstreams.metadata.handler.wsdl11;

import com.zallador.cloudstreams.metadata.handler.config.ConfigPropertyType;
import com.zallador.cloudstreams.metadata.handler.config.ServiceConfiguration;

public class SOAPServiceConfiguration extends ServiceConfiguration
{

  @ConfigPropertyType(name="soap.binding.port", isRequired=false)
  private String soapBindingPort = null;

  @ConfigPropertyType(name="soap.model.compliance", allowedValues={"lax", "strict", "none"}, isRequired=false)
  private String soapModelCompliance = "lax";

  public SOAPServiceConfiguration(String name)
  {
    super(name);
  }

  public String getSoapBindingPort() {
    return this.soapBindingPort;
  }

  public void setSoapBindingPort(String name) {
    this.soapBindingPort = name;
  }

  /***
   * Get the model compliance mode used for validating the SOAP model: lax, strict or none.
   */
  public String getSoapModelCompliance() {
    return this.soapModelCompliance;
  }

  public void setSoapModelCompliance(String soapModelCompliance) {
    this.soapModelCompliance = soapModelCompliance;
  }
}
