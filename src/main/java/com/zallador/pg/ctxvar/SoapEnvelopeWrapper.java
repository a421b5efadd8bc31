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
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;

/**
 * Wraps one SOAP envelope and edits its header blocks by zero-based position. The envelope field
 * is transient, so the envelope itself is left out when the wrapper is serialized.
 */
public class SoapEnvelopeWrapper
    implements Serializable
{
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(SoapEnvelopeWrapper.class, PGLoggingResources.LoggingFacility.CORE);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final transient ClassLoader CLASS_LOADER = LOG_RES.loader();
    private static final long serialVersionUID = 1L;
    private transient SOAPEnvelope soapEnvelope = null;
    private boolean isSoap11 = false;
    private transient SOAPFactory soapFactory = null;

    /**
     * Raw constructor.
     * @param soapEnvelope the soap envelope.
     * @param cloneMe should the soap envelope be cloned.
     * @param isSoap11 is this a soap 1.1 or 1.2 SOAP envelope.
     */
    public SoapEnvelopeWrapper(final SOAPEnvelope soapEnvelope, final boolean cloneMe, final boolean isSoap11)
    {
        // With cloneMe false the wrapper edits the caller's envelope in place; with true it edits
        // a deep copy.
        this.soapEnvelope = cloneMe ? (SOAPEnvelope) soapEnvelope.cloneOMElement() : soapEnvelope;
        this.isSoap11 = isSoap11;
        // The factory follows the isSoap11 argument, not the envelope's own namespace, so the two
        // must agree.
        if (isSoap11) {
            this.soapFactory = new SOAP11Factory();
        }
        else {
            this.soapFactory = new SOAP12Factory();
        }
    }

    /**
     * This method will return the SOAP header
     * @return SOAPHeader
     */
    public SOAPHeader getSoapHeader()
    {
        SOAPHeader soapHeader = this.soapEnvelope.getHeader();
        // An envelope without a header gets one created with the envelope as parent, so merely
        // reading the header can add an empty header element.
        if (soapHeader == null) {
            soapHeader = this.soapFactory.createSOAPHeader(this.soapEnvelope);
        }
        return soapHeader;
    }

    /**
     * This method will return the SOAP body
     * @return SOAPBody
     */
    SOAPBody getSoapBody()
    {
        return this.soapEnvelope.getBody();
    }


    /**
     * This method will return the SOAP Header Blocks
     * @return (ArrayList) SOAPHeaderBlock
     */
    @SuppressWarnings("unchecked")
    public ArrayList<SOAPHeaderBlock> getHeaderBlocks()
    {
        // A fresh list is built on each call; adding to or removing from it leaves the envelope
        // unchanged.
        final ArrayList<SOAPHeaderBlock> hdrList = new ArrayList<SOAPHeaderBlock>();
        if (getSoapHeader() != null) {
            final Iterator<SOAPHeaderBlock> iter = getSoapHeader().examineAllHeaderBlocks();
            while (iter.hasNext()) {
                hdrList.add(iter.next());
            }
        }
        return hdrList;
    }

    /**
     * This method will set the SOAP header blocks as per the list provided
     *
     * @param listHeaders
     */
    public void setHeaderBlocks(final List<SOAPHeaderBlock> listHeaders)
    {
        final SOAPHeader soapHeader = getSoapHeader();
        // All existing header children are removed first, so the header ends up holding exactly
        // the given blocks in list order. An empty list leaves it empty.
        final Iterator<SOAPHeaderBlock> soapHdrKids = soapHeader.getChildElements();
        OMElement soapHdrKid = null;
        while (soapHdrKids.hasNext()) {
            soapHdrKids.next();
            soapHdrKids.remove();
        }
        for (int idx = 0; idx < listHeaders.size(); ++idx) {
            soapHeader.addChild((OMNode) listHeaders.get(idx));
        }
    }


    /**
     * This method will set the specified block with the xmlHeaderElement at specified position
     * @param xmlHeaderElement XML to be added
     * @param pos Position of the header
     *
     * @throws ContextVariableException
     */
    public void setHeaderBlockString(final String xmlHeaderElement, final int pos) throws ContextVariableException {
        try {
            final SOAPHeader soapHeader = getSoapHeader();
            // toHeaderBlock has already appended the new block to the header, so the walk below
            // also reaches it. The identity check keeps it from counting as the block at pos.
            final SOAPHeaderBlock newBlock = toHeaderBlock(xmlHeaderElement);
            final Iterator<SOAPHeaderBlock> soapHdrKidBlocks = soapHeader.examineAllHeaderBlocks();
            OMElement soapHdrKid = null;
            int idx = 0;
            boolean success = false;
            while (soapHdrKidBlocks.hasNext()) {
                soapHdrKid = (OMElement) soapHdrKidBlocks.next();
                if (idx == pos && soapHdrKid != newBlock) {
                    newBlock.detach();
                    soapHdrKid.insertSiblingBefore(newBlock);
                    soapHdrKid.detach();
                    success = true;
                    break;
                }
                ++idx;
            }
        }
        catch (final Exception e) {
            // Any failure, including XML that cannot be parsed, is logged and rethrown as
            // ContextVariableException with code 0050.0351.
            SoapEnvelopeWrapper.LOG_RES.logger().error("0050.0351", new Object[] { pos, e.getMessage(), xmlHeaderElement });
            throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0351", Integer.valueOf(pos), e.getMessage(), xmlHeaderElement);
        }
    }

    /**
     * This method will remove the header block at the position as specifed 
     * @param pos position
     * @return boolean true if succesfully removed else false
     *
     * @throws ContextVariableException
     */
    @SuppressWarnings("unchecked")
    public boolean removeHeaderBlock(final int pos) {
        boolean success = false;
        SOAPHeader soapHeader = null;
        try {
            soapHeader = getSoapHeader();
            final Iterator<SOAPHeaderBlock> soapHdrKidBlocks = soapHeader.examineAllHeaderBlocks();
            OMElement soapHdrKid = null;
            int idx = 0;
            while (soapHdrKidBlocks.hasNext()) {
                soapHdrKid = (OMElement) soapHdrKidBlocks.next();
                // Positions are zero-based. A negative or too large pos detaches nothing, and the
                // method returns false.
                if (idx == pos) {
                    soapHdrKid.detach();
                    success = true;
                }
                ++idx;
            }
        }
        catch (final Exception e) {
            SoapEnvelopeWrapper.LOG_RES.logger().error("0050.0350", new Object[] { pos, e.getMessage(), soapHeader });
            throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0350", e.getMessage(), soapHeader);
        }
        return success;
    }

    /**
     * This method will remove all the header blocks to make the
     * header empty
     *
     * @throws ContextVariableException
     */
    public void removeSoapHeaderBlocks() throws ContextVariableException {
        // The count is fixed before the loop. Re-reading it on each pass would stop halfway: with
        // 4 blocks, after 2 removals idx is 2 and the size is 2.
        final int sz = (getHeaderBlocks() == null) ? 0 : getHeaderBlocks().size();
        for (int idx = 0; idx < sz; ++idx) {
            // the remaining blocks shift forward after each removal
            removeHeaderBlock(0);
        }
    }


    /**
     * This method will append the header with soap header block provided as input
     * @param xmlHeaderElement XML string in the form of header block to be appended
     *
     * @throws ContextVariableException
     */
    public void appendHeaderBlockString(final String xmlHeaderElement) throws ContextVariableException {
        try {
            // toHeaderBlock adds the block to the end of the header itself; the list returned by
            // getHeaderBlocks is a copy.
            final SOAPHeaderBlock newBlock = toHeaderBlock(xmlHeaderElement);
            final ArrayList<SOAPHeaderBlock> headers = getHeaderBlocks();
            headers.add(newBlock);
        }
        catch (final Exception e) {
            SoapEnvelopeWrapper.LOG_RES.logger().error("0050.0348", new Object[] { e.getMessage(), xmlHeaderElement });
            throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0348", e.getMessage(), xmlHeaderElement);
        }
    }

    /**
     * This method will preappend the header with soap header block provided as input
     * @param xmlHeaderElement String in the form of header block to be prepended
     *
     * @throws ContextVariableException
     */
    public void prependHeaderBlockString(final String xmlHeaderElement) throws ContextVariableException {
        try {
            final SOAPHeaderBlock newBlock = toHeaderBlock(xmlHeaderElement);
            final OMNode firstKid = getSoapHeader().getFirstOMChild();
            if (firstKid != newBlock) {
                newBlock.detach();
                firstKid.insertSiblingBefore(newBlock);
            }
            final ArrayList<SOAPHeaderBlock> headers = getHeaderBlocks();
            headers.add(0, newBlock);
        }
        catch (final Exception e) {
            SoapEnvelopeWrapper.LOG_RES.logger().error("0050.0349", new Object[] { e.getMessage(), xmlHeaderElement });
            throw new ContextVariableException(SoapEnvelopeWrapper.class, "0050.0349", e.getMessage(), xmlHeaderElement);
        }
    }

    /**
     * This method will get the header block at the specified position
     * @param pos position i.e. int
     * @return SOAPHeaderBlock else null
     */
    @SuppressWarnings("unchecked")
    public SOAPHeaderBlock getHeaderBlock(final int pos) {
        SOAPHeaderBlock kid = null;
        // foundIt separates a match from the last block visited, so a pos past the end returns
        // null rather than the final block.
        boolean foundIt = false;
        if (this.getSoapHeader() != null) {
            int idx = 0;
            final Iterator<SOAPHeaderBlock> iter = this.getSoapHeader().examineAllHeaderBlocks();
            while (iter.hasNext()) {
                kid = iter.next();
                if (idx == pos) {
                    foundIt = true;
                    break;
                }
                ++idx;
            }
        }
        return foundIt ? kid : null;
    }

    /**
     * This method will get the string representation of header block at the specified position
     * @param pos position
     * @return String representation else null
     *
     * @throws ContextVariableException
     */
    public String getHeaderBlockString(final int pos) throws ContextVariableException {
        final SOAPHeaderBlock kid = getHeaderBlock(pos);
        // Returns the block's serialized XML, or null when pos is out of range.
        return (kid == null) ? null : kid.toString();
    }

    /**
     * This method will convert the xml to SOAPHeaderBlock
     * @param xmlHeaderElement xml string
     * @return SOAPHeaderBlock
     *
     * @throws XMLStreamException
     */
    SOAPHeaderBlock toHeaderBlock(final String xmlHeaderElement) throws XMLStreamException
    {
        SOAPHeaderBlock newBlock = null;
        // Throws XMLStreamException when the string is not well-formed XML.
        final OMElement omKid = AXIOMUtil.stringToOM(xmlHeaderElement);
        OMNamespace omNS = omKid.getNamespace();
        // A root element without a namespace takes the header's namespace.
        if (omNS == null) {
            omNS = getSoapHeader().getNamespace();
        }
        // Only the root's local name and namespace carry over; its attributes do not. The new
        // block is added to the header here, before its children are copied.
        newBlock = getSoapHeader().addHeaderBlock(omKid.getLocalName(), omNS);
        this.addNodes(omKid, newBlock);
        return newBlock;
    }

    /**
     * Copies the children of the source container into the target container.
     * @param omSrc source container
     * @param omTgt target container
     */
    private void addNodes(final OMContainer omSrc, final OMContainer omTgt) {
        // Element children are cloned into the target; other nodes, such as text, are moved.
        final Iterator<OMNode> it = omSrc.getChildren();
        OMNode omNode = null;
        while (it.hasNext()) {
            omNode = it.next();
            if (omNode instanceof OMElement) {
                final OMElement omE = (OMElement) omNode;
                final OMElement omClone = omE.cloneOMElement();
                omTgt.addChild(omClone);
                continue;
            }
            // Non-element nodes are detached through the iterator before being added, so the walk
            // over the source stays valid and each node has only one parent.
            it.remove();
            omTgt.addChild(omNode);
        }
    }
}
