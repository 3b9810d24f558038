/*
 * Wraps a SOAP envelope, or a copy of it, and edits its header blocks by position: reading,
 * replacing, removing, appending and prepending, with new blocks parsed from XML strings. The
 * header methods reach the header through getSoapHeader, which creates one with the factory
 * matching the SOAP version if the envelope has none. String-based edits start with toHeaderBlock,
 * which already appends the parsed block to the end of the header, and the callers then move it
 * into place or detach it again. Failures in these edits and in removal are logged with a message
 * code and rethrown as ContextVariableException.
 */
package com.zallador.pg.ctxvar;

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

public class SoapEnvelopeWrapper implements Serializable {
    protected final static PGLoggingResources LOG_RES;
    protected final String BUNDLE_NAME;
    /**
     * Taken from LOG_RES in the instance initializer; transient, so Java serialization skips it.
     */
    protected final transient ClassLoader CLASS_LOADER;
    private static final long serialVersionUID = 1L;

    static {
        LOG_RES = new PGLoggingResources(SoapEnvelopeWrapper.class, PGLoggingResources.LoggingFacility.CORE);
    }

    {
        BUNDLE_NAME = LOG_RES.bundleName();
        CLASS_LOADER = LOG_RES.loader();
    }

    /**
     * Transient like soapFactory, so serialization keeps only isSoap11 and BUNDLE_NAME of this
     * wrapper's own state.
     */
    private transient SOAPEnvelope soapEnvelope = null;

    private boolean isSoap11 = false;

    private transient SOAPFactory soapFactory = null;

    public SoapEnvelopeWrapper(SOAPEnvelope soapEnvelope, boolean cloneMe, boolean isSoap11) {
        // With cloneMe the wrapper edits its own copy and the caller's envelope stays untouched;
        // otherwise every edit changes the caller's tree.
        this.soapEnvelope = cloneMe ? (SOAPEnvelope) soapEnvelope.cloneOMElement() : soapEnvelope;
        this.isSoap11 = isSoap11;

        // The factory is used only to create a missing header, so its SOAP version must match the
        // envelope's.
        if (isSoap11) {
            soapFactory = new SOAP11Factory();
        } else {
            soapFactory = new SOAP12Factory();
        }
    }

    SOAPHeader getSoapHeader() {
        SOAPHeader soapHeader = this.soapEnvelope.getHeader();
        if (soapHeader == null) {
            // Creating the header attaches it to the envelope, so even a read such as
            // getHeaderBlocks on a header-less envelope leaves an empty header behind.
            soapHeader = this.soapFactory.createSOAPHeader(this.soapEnvelope);
        }
        return soapHeader;
    }

    SOAPBody getSoapBody() {
        return this.soapEnvelope.getBody();
    }

    @SuppressWarnings("unchecked")
    public ArrayList<SOAPHeaderBlock> getHeaderBlocks() {
        // A new list each call; adding to or removing from it does not change the envelope.
        ArrayList<SOAPHeaderBlock> hdrList = new ArrayList<>();
        if (this.getSoapHeader() != null) {
            Iterator<SOAPHeaderBlock> iter = this.getSoapHeader().examineAllHeaderBlocks();
            while (iter.hasNext()) {
                hdrList.add(iter.next());
            }
        }

        return hdrList;
    }

    public void setHeaderBlocks(List<SOAPHeaderBlock> listHeaders) {
        SOAPHeader soapHeader = this.getSoapHeader();
        @SuppressWarnings("unchecked")
        Iterator<SOAPHeaderBlock> soapHdrKids = soapHeader.getChildElements();
        OMElement soapHdrKid = null;
        // Removal goes through the iterator so the header can be emptied while it is walked; all
        // child elements go, not only header blocks.
        while (soapHdrKids.hasNext()) {
            soapHdrKid = (OMElement) soapHdrKids.next();
            soapHdrKids.remove();
        }

        // Blocks are added in list order, so the list's order becomes the header's order.
        for (int idx = 0; idx < listHeaders.size(); idx++) {
            soapHeader.addChild(listHeaders.get(idx));
        }
    }

    public void setHeaderBlockString(String xmlHeaderElement, int pos) throws ContextVariableException {
        try {
            SOAPHeader soapHeader = this.getSoapHeader();
            // The new block is appended at the end here, before the loop starts. Example: header
            // A,B becomes A,B,N; pos 1 moves N before B and detaches B, giving A,N.
            SOAPHeaderBlock newBlock = this.toHeaderBlock(xmlHeaderElement);

            @SuppressWarnings("unchecked")
            Iterator<SOAPHeaderBlock> soapHdrKidBlocks = soapHeader.examineAllHeaderBlocks();
            OMElement soapHdrKid = null;

            int idx = 0;
            boolean success = false;

            while (soapHdrKidBlocks.hasNext()) {
                soapHdrKid = (OMElement) soapHdrKidBlocks.next();

                // Asking for the last index reaches the new block itself, so nothing is replaced
                // and the call fails: A,B,N with pos 2 ends back at A,B with an exception.
                if (idx == pos) {
                    if (soapHdrKid != newBlock) {
                        newBlock.detach();
                        soapHdrKid.insertSiblingBefore(newBlock);
                        soapHdrKid.detach();
                        success = true;
                        // Stops at once because the tree has just changed under the iterator.
                        break;
                    }
                }

                idx++;
            }
            // Covers a negative pos, a pos past the end and a pos that reaches the new block; the
            // block is detached so a failed call leaves the header as it was.
            if (!success) {
                newBlock.detach();
                throw new IndexOutOfBoundsException(String.valueOf(pos));
            }
        } catch (Exception e) {
            LOG_RES.logger().error("0050.0351", new Object[] {Integer.valueOf(pos), e.getMessage(), xmlHeaderElement});
            throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0351", Integer.valueOf(pos),
                    e.getMessage(), xmlHeaderElement);
        }
    }

    public boolean removeHeaderBlock(int pos) {
        boolean success = false;
        SOAPHeader soapHeader = null;
        try {
            soapHeader = this.getSoapHeader();

            @SuppressWarnings("unchecked")
            Iterator<SOAPHeaderBlock> soapHdrKidBlocks = soapHeader.examineAllHeaderBlocks();
            OMElement soapHdrKid = null;

            int idx = 0;
            while (soapHdrKidBlocks.hasNext()) {
                soapHdrKid = (OMElement) soapHdrKidBlocks.next();
                // A pos out of range, including a negative one, matches nothing and the method
                // returns false.
                if (idx == pos) {
                    soapHdrKid.detach();
                    success = true;
                }

                idx++;
            }

            return success;
        } catch (Exception e) {
            LOG_RES.logger().error("0050.0350", new Object[] {Integer.valueOf(pos), e.getMessage(), soapHeader});
            // No throws clause is declared here, so ContextVariableException must be unchecked.
            throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0350", e.getMessage(), soapHeader);
        }
    }

    /**
     * Removes all SoapHeaderBlocks in the SoapHeader.
     */
    public void removeSoapHeaderBlocks() throws ContextVariableException {
        // The count is fixed before any removal: with three blocks, removeHeaderBlock(0) runs
        // three times.
        int sz = (this.getHeaderBlocks() == null) ? 0 : this.getHeaderBlocks().size();
        for (int idx = 0; idx < sz; idx++) {
            // each removal shifts the remaining blocks down, so always remove the first
            this.removeHeaderBlock(0);
        }
    }

    public void appendHeaderBlockString(String xmlHeaderElement) throws ContextVariableException {
        try {
            // toHeaderBlock has already appended the block to the header, which is the whole
            // append; headers is only a snapshot copy.
            SOAPHeaderBlock newBlock = this.toHeaderBlock(xmlHeaderElement);
            ArrayList<SOAPHeaderBlock> headers = this.getHeaderBlocks();

            headers.add(newBlock);
        } catch (Exception e) {
            LOG_RES.logger().error("0050.0348", new Object[] {e.getMessage(), xmlHeaderElement});
            throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0348", e.getMessage(),
                    xmlHeaderElement);
        }
    }

    public void prependHeaderBlockString(String xmlHeaderElement) throws ContextVariableException {
        try {
            SOAPHeaderBlock newBlock = this.toHeaderBlock(xmlHeaderElement);
            ArrayList<SOAPHeaderBlock> headers = this.getHeaderBlocks();

            // The snapshot is taken after the append, so index 0 is the new block only when the
            // header had no blocks before; otherwise A,B,N becomes N,A,B.
            if (headers.get(0) != newBlock) {
                newBlock.detach();
                headers.get(0).insertSiblingBefore(newBlock);
            }
        } catch (Exception e) {
            LOG_RES.logger().error("0050.0349", new Object[] {e.getMessage(), xmlHeaderElement});
            throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0349", e.getMessage(),
                    xmlHeaderElement);
        }
    }

    /*
     * Helper Methods
     */
    @SuppressWarnings("unchecked")
    public SOAPHeaderBlock getHeaderBlock(int pos) {
        SOAPHeaderBlock kid = null;
        int idx = 0;
        boolean foundIt = false;

        if (this.getSoapHeader() != null) {
            Iterator<SOAPHeaderBlock> iter = this.getSoapHeader().examineAllHeaderBlocks();
            while (iter.hasNext()) {
                kid = iter.next();

                // Without the flag, kid would still hold the last block seen when pos is out of
                // range.
                if (idx == pos) {
                    foundIt = true;
                    break;
                }

                idx++;
            }
        }

        if (foundIt) {
            return kid;
        } else {
            return null;
        }
    }

    public String getHeaderBlockString(int pos) throws ContextVariableException {
        SOAPHeaderBlock kid = this.getHeaderBlock(pos);
        // toString on an Axiom element gives its XML serialization.
        return kid == null ? null : kid.toString();
    }

    SOAPHeaderBlock toHeaderBlock(String xmlHeaderElement) throws XMLStreamException {
        SOAPHeaderBlock newBlock = null;
        // Malformed XML throws XMLStreamException, which the callers wrap.
        OMElement omKid = AXIOMUtil.stringToOM(xmlHeaderElement);

        OMNamespace omNS = omKid.getNamespace();
        // An unqualified root element takes the namespace of the SOAP header.
        if (omNS == null) {
            omNS = this.getSoapHeader().getNamespace();
        }

        // Only the root's local name, its namespace and its child nodes carry over into the new
        // block, which is added at the end of the header.
        newBlock = this.getSoapHeader().addHeaderBlock(omKid.getLocalName(), omNS);

        this.addNodes(omKid, newBlock);

        return newBlock;
    }

    private void addNodes(OMContainer omSrc, OMContainer omTgt) {
        // iterate over the OM children in the <omSrc> element
        Iterator<OMNode> it = omSrc.getChildren();
        OMNode omNode = null;
        while (it.hasNext()) {
            omNode = it.next();

            // Element children are copied, so the parsed source keeps them; other nodes such as
            // text are moved out of the source instead.
            if (omNode instanceof OMElement) {
                OMElement omE = (OMElement) omNode;
                OMElement omClone = omE.cloneOMElement();
                omTgt.addChild(omClone);
            } else {
                it.remove(); // remove OMNode from <omSrc> first,
                // otherwise can't add to <omTgt>
                omTgt.addChild(omNode);
            }
        }
    }
}
