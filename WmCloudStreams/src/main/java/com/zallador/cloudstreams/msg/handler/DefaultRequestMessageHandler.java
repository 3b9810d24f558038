package com.zallador.cloudstreams.msg.handler;

import com.zallador.pg.axis2.MessageTypeFinder;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;

/**
 * Process Non-JSON POST XML payload
 * 
 * By default, XML POST payload will be like:
 * 
 * <resource> <aaa> </aaa> <bbb> </bbb> </resource>
 * 
 */
public class DefaultRequestMessageHandler extends AbstractMessageHandler {

	/**
	 * constructor
	 * 
	 * @param resourceDetails
	 */
	public DefaultRequestMessageHandler(MessageTypeFinder resourceDetails) {
		super(resourceDetails);
	}

	/**
	 * Request XML passes through unchanged. No root wrapping or unwrapping is applied here.
	 */
	@Override
	public OMElement process(OMElement payloadEnvelop) {
		return super.process(payloadEnvelop);
	}

	/**
	 * @see com.zallador.cloudstreams.msg.handler.MessageHandler#excludeRoot()
	 */
	@Override
	public boolean excludeRoot() {
		return resourceDetails.isExcludeRootInRequest();
	}

	/**
	 * Flattens one level, dropping each first-level Body element and keeping its children. For
	 * example, <Body><r><a/><b/></r></Body> becomes <Body><a/><b/></Body>.
	 */
	private void removeRootElement(SOAPBody body) {
		Iterator<OMElement> rootIterator = body.getChildElements();
		while (rootIterator.hasNext()) {
			OMElement eachRoot = rootIterator.next();
			rootIterator.remove();
			Iterator<OMElement> childIterator = eachRoot.getChildElements();
			while (childIterator.hasNext()) {
				OMElement child = childIterator.next();
				childIterator.remove();
				body.addChild(child);
			}
		}
	}

}
