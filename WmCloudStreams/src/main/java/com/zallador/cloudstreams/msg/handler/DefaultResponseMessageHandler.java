package com.zallador.cloudstreams.msg.handler;

import com.zallador.pg.axis2.MessageTypeFinder;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;

/**
 * Process Non-JSON POST Response XML payload
 * 
 * By default, Response XML payload will be like:
 * 
 * <resource> <aaa> </aaa> <bbb> </bbb> <list> <a> </a> <a1> </a1> </list> </resource>
 */
public class DefaultResponseMessageHandler extends AbstractMessageHandler {
	/**
	 * HTTP response code, like: 200, 404
	 */
	private int responseCode;

	/**
	 * Constructor
	 * 
	 * @param resourceDetails
	 * @param responseCode
	 */
	public DefaultResponseMessageHandler(MessageTypeFinder resourceDetails,
			int responseCode) {
		super(resourceDetails);
		this.responseCode = responseCode;
	}

	/**
	 * @see com.zallador.cloudstreams.msg.handler.MessageHandler#excludeRoot()
	 */
	@Override
	public boolean excludeRoot() {
		return resourceDetails.isExcludeRootInResponse(responseCode);
	}

	@Override
	public OMElement process(OMElement payloadEnvelop) {
		// Without resource details there is nothing to map, so the payload is returned as is.
		if (resourceDetails == null) {
			return super.process(payloadEnvelop);
		}
		SOAPEnvelope envelope = null;

		// When excludeRoot is false no envelope is built, so this default name is never applied
		// and the payload comes back unchanged.
		String rootResourceName = DEFAULT_RESOURCE_NAME;

		boolean isExcludeRoot = this.excludeRoot();
		if (isExcludeRoot) {
			// A response code with no mapped resource leaves the payload untouched rather than
			// wrapping it under a default name.
			rootResourceName = this.resolveResponseResourceName(responseCode);
			if (rootResourceName == null) {
				// can't find responseCode's mapping resource, do NOT make any
				// change
				return payloadEnvelop;
			}
		}

		// Retrieve Envelop's children
		Iterator<OMElement> envelopChildren = payloadEnvelop.getChildElements();

		while (envelopChildren.hasNext()) {
			OMElement currentOMElement = envelopChildren.next();
			// Body is matched by local name only, ignoring case and namespace. Only the first
			// matching Body is rewritten.
			if ((currentOMElement != null)
					&& "Body".equalsIgnoreCase(currentOMElement.getLocalName())) {
				if (isExcludeRoot) {
					envelope = updateContent(currentOMElement, rootResourceName);
					break;
				}
			}
		}
		if (envelope != null) {
			return envelope;
		}
		return payloadEnvelop;
	}

	/**
	 * Resolve which resource this HTTP response code should be mapped to
	 * 
	 * @param responseCode
	 * @return
	 */
	public String resolveResponseResourceName(int responseCode) {
		return resourceDetails.getResponseResourceName(responseCode);
	}

}
