/* Stand-in for the host integration server's API: the SOAP services over Axis2 (AXIOM) envelopes. */
package com.wm.app.b2b.server.soap;

public class Axis2SOAPServices extends AbstractSOAPServices {
	public Axis2SOAPServices() { }
}
