package com.zallador.cloudstreams.vs.api;

/**
 * The details of a SOAP (WSDL 1.1) resource: the SOAP version (1.1 unless soap12 is set), the SOAP
 * action and whether attachments are sent as MTOM.
 */
public class SoapResourceDetails extends ResourceDetails
{
    private boolean soap12 = false;
    private String soapAction = null;
    private boolean mtom = false;

    @Override
    public ResourceType getResourceType()
    {
        return ResourceType.SOAP_WSDL_11;
    }

    public boolean isSoap12() {
        return soap12;
    }

    public void setSoap12(boolean soap12) {
        this.soap12 = soap12;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public boolean isMtom() {
        return mtom;
    }

    public void setMtom(boolean mtom) {
        this.mtom = mtom;
    }
}
