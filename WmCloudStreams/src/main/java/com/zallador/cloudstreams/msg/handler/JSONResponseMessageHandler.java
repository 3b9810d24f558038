package com.zallador.cloudstreams.msg.handler;

import com.zallador.pg.axis2.MessageTypeFinder;

import java.util.Iterator;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPEnvelope;

/**
 * Process JSON POST Response payload
 * 
 * { "bbb" : "wer", "ok" : false, "list" : [ {"aaa":"sss"}, {"aaa":"aaaa"} ] }
 * 
 * <resource> <bbb> </bbb> <ok> </ok> <list> <aaa> </aaa> <aaa> </aaa> </list>
 * </resource>
 */
public class JSONResponseMessageHandler extends AbstractMessageHandler {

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
	public JSONResponseMessageHandler(MessageTypeFinder resourceDetails,
			int responseCode) {
		super(resourceDetails);
		this.responseCode = responseCode;
	}

	/**
	 * Unwraps the fakeroot/fakenode shape into a fresh SOAP 1.2 envelope. With excludeRoot,
	 * fakenode's children go under an element named for the response code's resource; otherwise
	 * they go directly into the Body. Headers of the original envelope are not carried over.
	 */
	@Override
	public OMElement process(OMElement payloadEnvelop) {
		if ((payloadEnvelop == null)
				|| !(payloadEnvelop instanceof SOAPEnvelope)) {
			return payloadEnvelop;
		}

		String rootResourceName = DEFAULT_RESOURCE_NAME;

		boolean isExcludeRoot = this.excludeRoot();
		if (isExcludeRoot) {
			rootResourceName = this.resolveResponseResourceName(responseCode);
			if (rootResourceName == null) {
				// can't find responseCode's mapping resource, do NOT make any
				// change
				return payloadEnvelop;
			}
		}

		Iterator<OMElement> envelopChildren = payloadEnvelop.getChildElements();
		if (envelopChildren == null) {
			return payloadEnvelop;
		}
		boolean isBodyModified = false;

		// The new envelope is built up front but returned only if a Body was rewritten. Otherwise
		// the original payload is returned.
		SOAPEnvelope envelope = this.createDefaultEnvelop();
		while (envelopChildren.hasNext()) {
			OMNode newResourceElement;
			OMElement currentOMElement = envelopChildren.next();
			if (!"Body".equalsIgnoreCase(currentOMElement.getLocalName())) {
				// only envelop.Body can be parsed, envelop.Header will be
				// ignored
				continue;
			}

			OMElement fakeRoot = currentOMElement.getFirstElement();
			// A Body with no element child is skipped. If nothing else is rewritten, the original
			// payload comes back.
			if (fakeRoot == null) {
				continue;
			}
			// If a Body's first element is not fakeroot, the whole payload is returned unchanged.
			if (!"fakeroot".equals(fakeRoot.getLocalName())) {
				// payload is not wrapped by fakeroot,
				// must use the original envelope
				return payloadEnvelop;
			}

			OMElement body = envelope.getBody();

			// A fakeroot with no child gives an empty resource element, for example <anonymous/>
			// when excludeRoot is false.
			if (fakeRoot.getFirstElement() == null) {
				// couldn't find fake node, and the payload is empty,
				// so add an empty root resource
				newResourceElement = replaceContent(null,
						rootResourceName);
				body.addChild(newResourceElement);
				isBodyModified = true;
				break;
			}

			// fakeroot should only have one child, which is name "fakenode"
			Iterator<OMElement> fakenodeChilds = fakeRoot.getChildElements();
			// Only fakenode children are unwrapped, and other children of fakeroot are dropped.
			// With excludeRoot, each fakenode adds its own resource element, so the Body can hold
			// several.
			while (fakenodeChilds.hasNext()) {
				OMElement eachFakeNode = fakenodeChilds.next();
				if ("fakenode".equals(eachFakeNode.getLocalName())) {
					if (isExcludeRoot) {
						// replace "fakenode" to rootResource element
						newResourceElement = replaceContent(eachFakeNode,
								rootResourceName);
						body.addChild(newResourceElement);
					} else {
						Iterator<OMElement> children = eachFakeNode
								.getChildElements();
						while (children.hasNext()) {
							OMElement eachFakeNodeChild = children.next();
							// Detaching through the iterator keeps iteration valid while children
							// move into the new Body.
							children.remove();
							body.addChild(eachFakeNodeChild);
						}
					}

					isBodyModified = true;
				}
			}
		}

		if (isBodyModified) {
			return envelope;
		}

		return payloadEnvelop;
	}

	/**
	 * A null fakeNodeElement yields an empty resource element.
	 */
	private OMNode replaceContent(OMElement fakeNodeElement,
			String rootResourceName) {
		OMFactory factory = OMAbstractFactory.getOMFactory();

		// create new root node and move old nodes to it
		OMElement rootResourceElement = factory.createOMElement(
				rootResourceName, null);

		if (fakeNodeElement != null) {
			Iterator<OMElement> children = fakeNodeElement.getChildElements();
			while (children.hasNext()) {
				OMElement eachFakeNodeChild = children.next();
				children.remove();
				rootResourceElement.addChild(eachFakeNodeChild);
			}
		}

		return rootResourceElement;
	}

	/**
	 * @see com.zallador.cloudstreams.msg.handler.MessageHandler#excludeRoot()
	 */
	@Override
	public boolean excludeRoot() {
		boolean excludeRootInResponse = false;

		// Without resource details, the root is never excluded.
		if (resourceDetails != null) {
			excludeRootInResponse = resourceDetails
					.isExcludeRootInResponse(responseCode);
		}

		return excludeRootInResponse;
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
