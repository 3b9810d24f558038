package com.zallador.cloudstreams.ctxvar;

import com.zallador.pg.logging.PGLoggingResources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;

/**
 * This class wraps a SOAPEnvelope object in a serializable holder; the envelope itself is transient.
 */
public class SoapEnvelopeWrapper implements Serializable {

	/**
	 * Logging resources are shared by all instances; the bundle name and class loader below are
	 * read from them.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(SoapEnvelopeWrapper.class,
			PGLoggingResources.LoggingFacility.CORE);
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final transient ClassLoader CLASS_LOADER = LOG_RES.loader();

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is not serialized: after deserialization this field is null and every
	 * method that reads the envelope fails until it is set again.
	 */
	private transient SOAPEnvelope soapEnvelope = null;
	private boolean isSoap11 = false;
	/**
	 * The factory matches the SOAP version chosen in the constructor and is used only to create a
	 * missing header.
	 */
	private transient SOAPFactory soapFactory = null;

	/**
	 * 
	 * @param soapEnvelope
	 *            SOAPEnvelope
	 * @param cloneMe
	 *            boolean true=clone the passed in instance is cloned
	 * @param isSoap11
	 *            true of soap11
	 */
	public SoapEnvelopeWrapper(SOAPEnvelope soapEnvelope, boolean cloneMe, boolean isSoap11) {
		// With cloneMe true, header edits go to a private copy and the caller's envelope stays
		// unchanged. With false, every edit is visible to the caller.
		this.soapEnvelope = cloneMe ? (SOAPEnvelope) (soapEnvelope.cloneOMElement()) : soapEnvelope;
		this.isSoap11 = isSoap11;
		if (isSoap11) {
			soapFactory = new SOAP11Factory();
		} else {
			soapFactory = new SOAP12Factory();
		}
	}

	/**
	 * Never returns null. When the envelope has no header, one is created and attached to it, so
	 * even a read can add an empty header element.
	 */
	SOAPHeader getSoapHeader() {
		SOAPHeader soapHeader = soapEnvelope.getHeader();
		if (soapHeader == null) {
			soapHeader = soapFactory.createSOAPHeader(soapEnvelope);
		}
		return soapHeader;
	}

	SOAPBody getSoapBody() {
		return soapEnvelope.getBody();
	}

	/**
	 * 
	 * @return ArrayList
	 * @see #getHeaderBlocks()
	 * @see #setHeaderBlocks(List)
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<SOAPHeaderBlock> getHeaderBlocks() {
		// Returns a new list that the header does not hold, so adding to or removing from it
		// leaves the envelope unchanged. If there are no blocks, the list is empty.
		ArrayList<SOAPHeaderBlock> hdrList = new ArrayList<SOAPHeaderBlock>();
		if (getSoapHeader() != null) {
			Iterator<SOAPHeaderBlock> iter = getSoapHeader().examineAllHeaderBlocks();
			while (iter.hasNext()) {
				hdrList.add(iter.next());
			}
		}
		return hdrList;
	}

	/**
	 * This method sets all header blocks
	 * 
	 * @param listHeaders
	 *            List
	 */
	public void setHeaderBlocks(List<SOAPHeaderBlock> listHeaders) {
		// All existing header children are removed first, then the given blocks are added in list
		// order. An empty list leaves the header empty, and a null list throws after the header
		// has already been cleared.
		SOAPHeader soapHeader = getSoapHeader();
		Iterator<SOAPHeaderBlock> soapHdrKids = soapHeader.getChildElements();
		OMElement soapHdrKid = null;
		while (soapHdrKids.hasNext()) {
			soapHdrKids.next();
			soapHdrKids.remove();
		}
		for (int idx = 0; idx < listHeaders.size(); idx++) {
			soapHeader.addChild(listHeaders.get(idx));
		}
	}

	/**
	 * This method sets the SOAP Header Block
	 * 
	 * @param xmlHeaderElement
	 *            String
	 * @param pos
	 *            int
	 * @throws ContextVariableException
	 * @see #getHeaderBlockString(int)
	 * @see #appendHeaderBlockString(String)
	 * @see #prependHeaderBlockString(String)
	 * @see #removeHeaderBlock(int)
	 * @see #removeSoapHeaderBlocks()
	 */
	public void setHeaderBlockString(String xmlHeaderElement, int pos) throws ContextVariableException {
		try {
			SOAPHeader soapHeader = getSoapHeader();
			// Parsing failures and any other exception end up in the catch below and are reported
			// with code 0050.0351.
			SOAPHeaderBlock newBlock = toHeaderBlock(xmlHeaderElement);
			Iterator<SOAPHeaderBlock> soapHdrKidBlocks = soapHeader.examineAllHeaderBlocks();
			OMElement soapHdrKid = null;
			int idx = 0;
			boolean success = false;
			while (soapHdrKidBlocks.hasNext()) {
				soapHdrKid = soapHdrKidBlocks.next();
				if (idx == pos && soapHdrKid != newBlock) {
					newBlock.detach();
					soapHdrKid.insertSiblingBefore(newBlock);
					soapHdrKid.detach();
					success = true;
					break;
				}
				idx++;
			}
			if (!success) {
				newBlock.detach();
				throw new IndexOutOfBoundsException("Header block position " + pos + " is out of range");
			}
		} catch (Exception e) {
			LOG_RES.logger().error("0050.0351", pos, e.getMessage(), xmlHeaderElement);
			throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0351", pos, e.getMessage(),
					xmlHeaderElement);
		}
	}

	/**
	 * This method removes the header block from the soap header
	 * 
	 * @param pos
	 *            int
	 * @return boolean
	 * @see #getHeaderBlockString(int)
	 * @see #setHeaderBlockString(String, int)
	 * @see #appendHeaderBlockString(String)
	 * @see #prependHeaderBlockString(String)
	 * @see #getHeaderBlocks()
	 * @see #setHeaderBlocks(java.util.List)
	 * @see #removeSoapHeaderBlocks()
	 */
	public boolean removeHeaderBlock(int pos) {
		// Positions are zero-based in header block order. A negative or out-of-range position
		// removes nothing and returns false.
		boolean success = false;
		SOAPHeader soapHeader = null;
		try {
			soapHeader = getSoapHeader();
			Iterator<SOAPHeaderBlock> soapHdrKidBlocks = soapHeader.examineAllHeaderBlocks();
			OMElement soapHdrKid = null;
			int idx = 0;
			while (soapHdrKidBlocks.hasNext()) {
				soapHdrKid = soapHdrKidBlocks.next();
				if (idx == pos) {
					soapHdrKid.detach();
					success = true;
				}
				idx++;
			}
		} catch (Exception e) {
			LOG_RES.logger().error("0050.0350", pos, e.getMessage(), soapHeader);
			// The method declares no throws clause, so ContextVariableException must be unchecked.
			throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0350", e.getMessage(), soapHeader);
		}
		return success;
	}

	/**
	 * This method removes all header blocks from this request/response
	 * 
	 * @throws ContextVariableException
	 * @see #getHeaderBlockString(int)
	 * @see #setHeaderBlockString(String, int)
	 * @see #appendHeaderBlockString(String)
	 * @see #prependHeaderBlockString(String)
	 * @see #removeHeaderBlock(int)
	 */
	public void removeSoapHeaderBlocks() throws ContextVariableException {
		// The count is taken once before any removal. For example, with 3 blocks, position 0 is
		// removed three times.
		int sz = (getHeaderBlocks() == null ? 0 : getHeaderBlocks().size());
		for (int idx = 0; idx < sz; idx++) {
			// each removal shifts the remaining blocks down, so always remove the first one
			removeHeaderBlock(0);
		}
	}

	/**
	 * This method adds the header block to the end of the list
	 * 
	 * @param xmlHeaderElement
	 *            String
	 * @throws ContextVariableException
	 * @see #getHeaderBlockString(int)
	 * @see #setHeaderBlockString(String, int)
	 * @see #prependHeaderBlockString(String)
	 * @see #removeHeaderBlock(int)
	 * @see #setHeaderBlocks(List)
	 * @see #removeSoapHeaderBlocks()
	 */
	public void appendHeaderBlockString(String xmlHeaderElement) throws ContextVariableException {
		try {
			// toHeaderBlock already attaches the parsed block as the last block of the header.
			SOAPHeaderBlock newBlock = toHeaderBlock(xmlHeaderElement);
			ArrayList<SOAPHeaderBlock> headers = getHeaderBlocks();
			headers.add(newBlock);
		} catch (Exception e) {
			LOG_RES.logger().error("0050.0348", e.getMessage(), xmlHeaderElement);
			throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0348", e.getMessage(),
					xmlHeaderElement);
		}
	}

	/**
	 * This method prepends the header block in the beginning of the list
	 * 
	 * @param xmlHeaderElement
	 *            String
	 * @throws ContextVariableException
	 * @see #getHeaderBlockString(int)
	 * @see #setHeaderBlockString(String, int)
	 * @see #appendHeaderBlockString(String)
	 * @see #removeHeaderBlock(int)
	 * @see #setHeaderBlocks(List)
	 * @see #removeSoapHeaderBlocks()
	 */
	public void prependHeaderBlockString(String xmlHeaderElement) throws ContextVariableException {
		try {
			SOAPHeaderBlock newBlock = toHeaderBlock(xmlHeaderElement);
			ArrayList<SOAPHeaderBlock> headers = getHeaderBlocks();
			if (headers.get(0) != newBlock) {
				newBlock.detach();
				headers.get(0).insertSiblingBefore(newBlock);
			}
		} catch (Exception e) {
			LOG_RES.logger().error("0050.0349", e.getMessage(), xmlHeaderElement);
			throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0349", e.getMessage(),
					xmlHeaderElement);
		}
	}

	/**
	 * This method returns SOAP header block at the given position
	 * 
	 * @param pos
	 *            index point
	 * @return the header block, or null if there is none at that position
	 */
	public SOAPHeaderBlock getHeaderBlock(int pos) {
		// Positions are zero-based. A negative or out-of-range position yields null.
		SOAPHeaderBlock kid = null;
		int idx = 0;
		boolean foundIt = false;
		if (getSoapHeader() != null) {
			Iterator<SOAPHeaderBlock> iter = getSoapHeader().examineAllHeaderBlocks();
			while (iter.hasNext()) {
				kid = iter.next();
				if (idx == pos) {
					foundIt = true;
					break;
				}
				idx++;
			}
		}
		// foundIt is needed because, after a full scan without a match, kid still holds the last
		// block.
		if (foundIt) {
			return kid;
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param pos
	 *            int
	 * @return String
	 * @see #getHeaderBlock(int)
	 * @see #setHeaderBlockString(String, int)
	 * @see #appendHeaderBlockString(String)
	 * @see #prependHeaderBlockString(String)
	 * @see #removeHeaderBlock(int)
	 * @see #getHeaderBlocks()
	 * @see #setHeaderBlocks(List)
	 */
	public String getHeaderBlockString(int pos) throws ContextVariableException {
		SOAPHeaderBlock kid = getHeaderBlock(pos);
		// toString serializes the block as XML text.
		return (kid == null ? null : kid.toString());
	}

	/**
	 * This throws XMLStreamException on malformed input. The new block gets only the root's local
	 * name and namespace, and its children are copied afterwards; the root's attributes are not
	 * carried over. The block is added to the header as part of parsing.
	 */
	SOAPHeaderBlock toHeaderBlock(String xmlHeaderElement) throws XMLStreamException {
		SOAPHeaderBlock newBlock = null;
		OMElement omKid = AXIOMUtil.stringToOM(xmlHeaderElement);
		// fall back to the header's namespace if the element has none
		OMNamespace omNS = omKid.getNamespace();
		if(omNS == null)
		   omNS = getSoapHeader().getNamespace();			 
		newBlock = getSoapHeader().addHeaderBlock(omKid.getLocalName(), omNS);
		addNodes(omKid, newBlock);
		return newBlock;
	}

	private void addNodes(OMContainer omSrc, OMContainer omTgt) {
		Iterator<OMNode> it = omSrc.getChildren();
		OMNode omNode = null;
		while (it.hasNext()) {
			omNode = it.next();
			if (omNode instanceof OMElement) {
				OMElement omE = (OMElement) omNode;
				OMElement omClone = omE.cloneOMElement();
				omTgt.addChild(omClone);
			} else {
				// Non-element nodes such as text are moved, not copied: the iterator removes them
				// from the source before they are added to the target.
				it.remove();
				omTgt.addChild(omNode);
			}
		}
	}
}
