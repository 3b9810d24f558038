package com.zallador.cloudstreams.msg.handler;

import com.zallador.pg.axis2.MessageTypeFinder;

import java.util.Iterator;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;

/**
 * Process JSON POST payload
 * 
 * By default, JSON POST payload will be like:
 * 
 * { "aaa" : "21111", "bbb" : "sdfajldsf", "ccc" : {"datetime"
 * :"timestamp"},"ddd" : false, "eee":["a","b","c"], "fff" : {"a" :
 * "b","b":"c","c":{"d":"e"}} }
 * 
 * It will be eventually mapped to OMElement:
 * 
 * <resource> <aaa> </aaa> <bbb> </bbb> <ccc> <datetime> </datetime> </ccc>
 * <ddd> </ddd> </resource>
 * 
 * All first level elements of the Body are moved into one "fakenode"
 * element, which is wrapped by a "fakeroot" element:
 * 
 * <fakeroot> <fakenode> <resource> ... </resource> </fakenode> </fakeroot>
 * 
 */
public class JSONRequestMessageHandler extends AbstractMessageHandler {

	/**
	 * constructor
	 * 
	 * @param resourceDetails
	 */
	public JSONRequestMessageHandler(MessageTypeFinder resourceDetails) {
		super(resourceDetails);
	}

	@Override
	public boolean excludeRoot() {
		return resourceDetails.isExcludeRootInRequest();
	}

	@Override
	public OMElement process(OMElement payloadEnvelop) {
		// Only a SOAP envelope has a Body to rewrite. Null or any other element is returned
		// unchanged.
		if ((payloadEnvelop == null)
				|| !(payloadEnvelop instanceof SOAPEnvelope)) {
			return payloadEnvelop;
		}
		SOAPEnvelope envelop = (SOAPEnvelope) payloadEnvelop;
		SOAPBody body = envelop.getBody();

		// The wrapping is applied whether or not excludeRoot is set. JSONResponseMessageHandler
		// checks for this fakeroot/fakenode shape and unwraps it.
		this.processWithoutExcludeRoot(body);

		return envelop;
	}

	/**
	 * Create a fakeroot node, remove all first level nodes in the
	 * Body, and add these nodes to a fakenode inside fakeroot
	 * 
	 * @param body
	 */
	private void processWithoutExcludeRoot(SOAPBody body) {
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMElement fakerootElement = factory.createOMElement("fakeroot", null);

		final Iterator<OMElement> allRoots = body.getChildElements();

		OMElement fakenodeElement = factory.createOMElement("fakenode", null);

		while (allRoots.hasNext()) {
			final OMElement eachRoot = allRoots.next();
			// Detaching through the iterator keeps the Body's iteration valid. For example,
			// <Body><a/><b/></Body> becomes
			// <Body><fakeroot><fakenode><a/><b/></fakenode></fakeroot></Body>.
			allRoots.remove();
			fakenodeElement.addChild(eachRoot);
		}

		fakerootElement.addChild(fakenodeElement);
		// An empty Body still gets a fakeroot holding an empty fakenode.
		body.addChild(fakerootElement);
	}

}
