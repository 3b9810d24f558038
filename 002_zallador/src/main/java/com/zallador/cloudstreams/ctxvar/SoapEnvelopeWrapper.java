/*
 * Wraps a SOAP 1.1 or 1.2 envelope and lets callers read, replace, insert and remove its header
 * blocks by zero-based position in header-block order. Positional methods walk
 * examineAllHeaderBlocks and count until the index matches. The string-based methods first parse
 * the XML through toHeaderBlock, which appends the new block to the end of the header, and then
 * move it into place or leave it there. getSoapHeader adds a header on demand, using the factory
 * that matches the version flag. Failures in the string-based and removal methods are logged and
 * rethrown as ContextVariableException with a message key and the input.
 */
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
 * Wrapper class for a {@link SOAPEnvelope}.
 * <p>
 * It handles both SOAP 1.1 and SOAP 1.2 messages.
 *
 */
public class SoapEnvelopeWrapper implements Serializable
{

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(SoapEnvelopeWrapper.class, PGLoggingResources.LoggingFacility.CORE);
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	/**
	 * Being final and transient, this loader is null in a deserialized instance rather than being
	 * read again from LOG_RES.
	 */
	protected final transient ClassLoader CLASS_LOADER = LOG_RES.loader();


	//----------------------------
	// Instances
	//----------------------------
	
	private static final long serialVersionUID = 1L;

	/**
	 * The envelope is not serialized, so a deserialized wrapper keeps only the version flag.
	 */
	private transient SOAPEnvelope soapEnvelope = null;
	private boolean isSoap11 = false;	// Version of the SOAP envelope
	private transient SOAPFactory soapFactory = null;	// Version-specific factory for SOAP elements

	
	//----------------------------
	// Constructor
	//----------------------------

	public SoapEnvelopeWrapper(SOAPEnvelope soapEnvelope, boolean cloneMe, boolean isSoap11)
	{
		// With cloneMe true, all edits below go to a copy and the caller's envelope stays
		// untouched; otherwise the caller's envelope is changed in place.
		this.soapEnvelope = cloneMe ? (SOAPEnvelope)soapEnvelope.cloneOMElement() : soapEnvelope;
		this.isSoap11 = isSoap11;
		// The factory must match the envelope version so that a header created in getSoapHeader
		// gets the right SOAP namespace.
		if (isSoap11)
		{
			soapFactory = new SOAP11Factory();
		}
		else
		{
			soapFactory = new SOAP12Factory();
		}
	}


	//----------------------------
	// Implementation
	//----------------------------
	
	SOAPHeader getSoapHeader()
	{
		// When the envelope has no header, one is created under the envelope, so callers get a
		// live header that later edits go into.
		SOAPHeader soapHeader = soapEnvelope.getHeader();
		if (soapHeader == null)
		{
			soapHeader = soapFactory.createSOAPHeader(soapEnvelope);
		}
		return soapHeader;
	}


	SOAPBody getSoapBody()
	{
		return soapEnvelope.getBody();
	}


	public ArrayList<SOAPHeaderBlock> getHeaderBlocks()
	{
		// Returns a fresh list, so adding to or removing from it does not change the header,
		// although the blocks in it are the live elements.
		ArrayList<SOAPHeaderBlock> hdrList = new ArrayList<SOAPHeaderBlock>();
		if (this.getSoapHeader() != null)
		{
			Iterator<SOAPHeaderBlock> iter = this.getSoapHeader().examineAllHeaderBlocks();
			while (iter.hasNext())
			{
				hdrList.add(iter.next());
		    }
		}
		return hdrList;
	}
	

	public void setHeaderBlocks(List<SOAPHeaderBlock> listHeaders)
	{
		// Clears every child element of the header and then appends the given nodes in list order,
		// so afterwards the header holds exactly those blocks.
		SOAPHeader soapHeader = getSoapHeader();
		// Delete all existing header blocks
		Iterator<SOAPHeaderBlock> soapHdrKids = soapHeader.getChildElements();
		OMElement soapHdrKid = null;
		while(soapHdrKids.hasNext())
		{
			soapHdrKid = soapHdrKids.next();
			soapHdrKids.remove();	// Axiom's Remove detaches the current element from the tree
		}
		
		// Add the new header blocks 
		for (int idx=0; idx < (listHeaders).size(); idx++)
		{
			soapHeader.addChild((OMNode)(listHeaders).get(idx));
		}
	}


	public void setHeaderBlockString(String xmlHeaderElement, int pos) throws ContextVariableException
	{
		SOAPHeader soapHeader = null;
		try
		{      
			soapHeader = getSoapHeader();
			// toHeaderBlock has already appended newBlock as the last header block, so the loop
			// below must skip it. Example: blocks A and B plus the new N; pos 1 puts N before B
			// and detaches B, giving A, N.
			SOAPHeaderBlock newBlock = this.toHeaderBlock(xmlHeaderElement);
			
			// Detach the existing block
			Iterator<SOAPHeaderBlock> soapHdrKidBlocks = soapHeader.examineAllHeaderBlocks();
			OMElement soapHdrKid = null;
			int idx=0;
			boolean success = false;
			while(soapHdrKidBlocks.hasNext())
			{
				soapHdrKid = (OMElement)soapHdrKidBlocks.next();
				// pos must name a block that existed before, 0 to n-1. With pos n the loop reaches
				// N itself and ends without success, so N is detached again and the
				// IndexOutOfBoundsException is wrapped below.
				if (idx == pos && soapHdrKid != newBlock)
				{
					newBlock.detach();
					soapHdrKid.insertSiblingBefore(newBlock);
	                soapHdrKid.detach();
					success = true;
					break;
				}
				idx++;
			}
			if (!success)
			{
				newBlock.detach();
				throw new IndexOutOfBoundsException(String.valueOf(pos));
			}
		}
		catch (Exception e)
		{
			LOG_RES.logger().error("0050.0351", new Object[]{Integer.valueOf(pos), e.getMessage(), xmlHeaderElement});
			throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0351", Integer.valueOf(pos), e.getMessage(), xmlHeaderElement);
		}
	}
	
	
	public boolean removeHeaderBlock(int pos)
	{
		boolean success = false;
		SOAPHeader soapHeader = null;
		try
		{  
			soapHeader = getSoapHeader();
			Iterator<SOAPHeaderBlock> soapHdrKidBlocks = soapHeader.examineAllHeaderBlocks();
			OMElement soapHdrKid = null;
			int idx=0;
			// Iteration goes on after the match, but only the block at pos is detached; false
			// means pos was negative or past the last block.
			while(soapHdrKidBlocks.hasNext())
			{
				soapHdrKid = (OMElement)soapHdrKidBlocks.next();
				if (idx == pos)
				{
					soapHdrKid.detach();
					success = true;
				}
				idx++;
			}
		}
		catch (Exception e)
		{
			LOG_RES.logger().error("0050.0350", new Object[]{Integer.valueOf(pos), e.getMessage(), soapHeader});
			throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0350", e.getMessage(), soapHeader);
		}
		return success;
	}
	
	
	public void removeSoapHeaderBlocks() throws ContextVariableException
	{
		// The size is read once, before any removal; removing index 0 that many times leaves the
		// header with no blocks.
		int sz = getHeaderBlocks() == null ? 0 : getHeaderBlocks().size();
		for (int idx=0; idx<sz; idx++)
		{
			// Remaining blocks shift down after each removal
			removeHeaderBlock(0);
		}
	}
	

	public void appendHeaderBlockString(String xmlHeaderElement) throws ContextVariableException
	{
		try
		{
			// The new block is placed at the end of the header by toHeaderBlock itself.
			SOAPHeaderBlock newBlock = this.toHeaderBlock(xmlHeaderElement);

			ArrayList<SOAPHeaderBlock> headers = this.getHeaderBlocks();
			
			headers.add(newBlock);
		}
		catch (Exception e)
		{
			LOG_RES.logger().error("0050.0348", new Object[]{e.getMessage(), xmlHeaderElement});
			throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0348", e.getMessage(), xmlHeaderElement);
		}
	}
	

	public void prependHeaderBlockString(String xmlHeaderElement) throws ContextVariableException
	{
		try
		{
			SOAPHeaderBlock newBlock = this.toHeaderBlock(xmlHeaderElement);

			ArrayList<SOAPHeaderBlock> headers = this.getHeaderBlocks();
			
			// The list cannot be empty here because toHeaderBlock just added newBlock; when
			// newBlock is the only block it is already first and nothing moves.
			if (headers.get(0) != newBlock)
			{
				newBlock.detach();
				headers.get(0).insertSiblingBefore(newBlock);
			}
		}
		catch (Exception e)
		{
			LOG_RES.logger().error("0050.0349", new Object[]{e.getMessage(), xmlHeaderElement});
			throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0349", e.getMessage(), xmlHeaderElement);
		}
	}


	public SOAPHeaderBlock getHeaderBlock(int pos)
	{
		SOAPHeaderBlock kid = null;
		int idx = 0;
		boolean foundIt = false;
		
		if (this.getSoapHeader() != null)
		{
			Iterator<SOAPHeaderBlock> iter = this.getSoapHeader().examineAllHeaderBlocks();

			while (iter.hasNext())
			{
				kid = iter.next();
				if (idx == pos)
				{
					foundIt = true;
					break;
				}	
				idx++;
			}
		}
		
		// foundIt is needed because kid still holds the last block when pos is past the end; a
		// negative or too large pos gives null.
		if (foundIt)
		{
			return kid;
		}
		else
		{
			return null;
		}
	}
	
	
	public String getHeaderBlockString(int pos) throws ContextVariableException
	{
		SOAPHeaderBlock kid = this.getHeaderBlock(pos);
		// An out-of-range position yields null instead of an exception.
		return kid == null ? null : kid.toString();
	}
	
	
	SOAPHeaderBlock toHeaderBlock(String xmlHeaderElement) throws XMLStreamException
	{
		SOAPHeaderBlock newBlock = null;
		OMElement omKid = AXIOMUtil.stringToOM(xmlHeaderElement);
		
		OMNamespace omNS = omKid.getNamespace();
		if (omNS == null)	// Occurs if the parsed QName has no prefix / namespace
		{
			// An unqualified root falls back to the header's own namespace, which is the SOAP
			// envelope namespace.
			omNS = this.getSoapHeader().getNamespace();
		}
		// Only the root's local name and namespace are taken over here; its children are carried
		// into the block by addNodes.
		newBlock = this.getSoapHeader().addHeaderBlock(omKid.getLocalName(), omNS);

		addNodes(omKid, newBlock);
		return newBlock;
	}
	

	//  Copies all nodes from src to tgt
	//  Only elements are copied, all other nodes are moved
	private void addNodes(OMContainer omSrc, OMContainer omTgt)
	{
		Iterator<OMNode> it = omSrc.getChildren();
		OMNode omNode = null;
		while(it.hasNext()) 
		{
			omNode = it.next();
			if (omNode instanceof OMElement)
			{
				OMElement omE = (OMElement)omNode;
				OMElement omClone = (OMElement)omE.cloneOMElement();
				omTgt.addChild(omClone);
			}
			else 
			{
				// Removing through the iterator first detaches the node from the parsed source, so
				// adding it to the target does not leave it under two parents.
				it.remove();
				omTgt.addChild(omNode);
			}
		}
	}
	
}
