package com.zallador.cloudstreams.msg.handler;

import com.zallador.pg.axis2.MessageTypeFinder;

import java.util.Iterator;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;

/**
 * Base for the payload handlers. By default process returns the payload unchanged.
 */
public abstract class AbstractMessageHandler implements MessageHandler {

	/**
	 * default OpenAPI resource dummy name
	 */
	final static String DEFAULT_RESOURCE_NAME = "anonymous";

	/**
	 * OpenAPI resource details which associated to this request or response
	 */
	protected MessageTypeFinder resourceDetails;

	/**
	 * constructor
	 * 
	 * @param resourceDetails
	 */
	public AbstractMessageHandler(MessageTypeFinder resourceDetails) {
		this.resourceDetails = resourceDetails;
	}

	/**
	 * Do not transform XML
	 */
	@Override
	public OMElement process(OMElement payloadEnvelop) {
		return payloadEnvelop;
	}

	/**
	 * create default SOAP1.2 Envelope
	 * 
	 * @return
	 */
	protected SOAPEnvelope createDefaultEnvelop() {
		// The replacement envelope is always SOAP 1.2, whatever version the incoming payload used.
		SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
		return factory.getDefaultEnvelope();
	}

	/**
	 * update Envelope.Body's content
	 * 
	 * @param omBodyElement
	 * @return
	 */
	protected SOAPEnvelope updateContent(OMElement omBodyElement,
			String rootResourceName) {
		SOAPEnvelope envelope = this.createDefaultEnvelop();
		OMElement newBody = envelope.getBody();

		// create new resource root node
		OMFactory factory = OMAbstractFactory.getOMFactory();
		// A null namespace makes the resource root an unqualified element named after the
		// resource.
		OMElement omRootResourceElement = factory.createOMElement(
				rootResourceName, null);

		// old Body has no child element, so add the empty resource root node
		if (omBodyElement.getFirstElement() == null) {
			newBody.addChild(omRootResourceElement);
		}

		Iterator<OMElement> bodyElements = omBodyElement.getChildElements();
		// move old nodes to new root node
		while (bodyElements.hasNext()) {
			OMElement eachChild = bodyElements.next();
			// remove child from old Body node
			bodyElements.remove();
			omRootResourceElement.addChild(eachChild);
			newBody.addChild(omRootResourceElement);
		}

		return envelope;
	}

}
