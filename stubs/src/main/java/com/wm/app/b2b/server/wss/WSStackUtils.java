/* Stand-in for the host integration server's API: helpers of the web services stack. */
package com.wm.app.b2b.server.wss;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;

public class WSStackUtils {

	/** "SOAP 1.2 Protocol" (or any version naming 1.2) gives a SOAP 1.2 envelope, else SOAP 1.1. */
	public static SOAPEnvelope createEmptySOAPEnvelope(String soapVersion) {
		return getSOAPFactory(soapVersion).getDefaultEnvelope();
	}

	public static SOAPFactory getSOAPFactory(String soapVersion) {
		return soapVersion != null && soapVersion.contains("1.2") ? OMAbstractFactory.getSOAP12Factory() : OMAbstractFactory.getSOAP11Factory();
	}
}
