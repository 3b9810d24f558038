/*
 * Rewraps the body of a SOAP envelope for JSON requests. Each child element of the body is moved,
 * in order, under a new fakenode element, and fakenode sits under a new fakeroot element added
 * back to the body. The envelope is changed in place and returned, while any other input is
 * returned as it came.
 */
package com.zallador.cloudstreams.msg.handler;

import com.zallador.pg.axis2.MessageTypeFinder;

import java.util.Iterator;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;

public class JSONRequestMessageHandler extends AbstractMessageHandler {

	public JSONRequestMessageHandler(MessageTypeFinder resourceDetails) {
		super(resourceDetails);
	}

	/**
	 * Reads the request-side exclude-root flag from the resource details given to the constructor.
	 */
	@Override
	public boolean excludeRoot() {
		return resourceDetails.isExcludeRootInRequest();
	}

	@Override
	public OMElement process(OMElement payloadEnvelop) {
		
			if(payloadEnvelop!= null && payloadEnvelop instanceof SOAPEnvelope){
				SOAPEnvelope envelop = (SOAPEnvelope)payloadEnvelop;
				SOAPBody body = envelop.getBody();
				// there may be one root with arrays under it, or several such payloads
				processWithoutExcludeRoot(body);
			return envelop;	
			}
		return payloadEnvelop;
	}
	@SuppressWarnings("unchecked")
	private void processWithoutExcludeRoot(SOAPBody body) {
		// Adding fakeroot node and fakenode array
		
		OMFactory factory = OMAbstractFactory.getOMFactory();
		// Both wrapper elements have no namespace. A body holding <a/><b/> ends up as fakeroot,
		// then fakenode, then a and b.
		OMElement fakerootElement = factory.createOMElement("fakeroot", null);
		Iterator<OMElement> allRoots = body.getChildElements();
		OMElement fakenodeElement = factory.createOMElement("fakenode", null);
		while (allRoots.hasNext()) {
			OMElement eachRoot = allRoots.next();
			// detach from the body before moving it under fakenode
			allRoots.remove();
			fakenodeElement.addChild(eachRoot);
		}

		// Added only after the loop has emptied the body, so fakeroot becomes the body's only
		// child.
		fakerootElement.addChild(fakenodeElement);
        body.addChild(fakerootElement);
	}

}
