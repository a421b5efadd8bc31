/*
 * Wraps a SOAPEnvelope to read and edit its header blocks by zero-based position, either on the
 * live envelope or on a deep copy. Every operation reaches the header through getSoapHeader, which
 * creates the header when it is missing, using a SOAP 1.1 or 1.2 factory chosen at construction.
 * XML strings become header blocks through toHeaderBlock, which always appends the new block to
 * the header first. The set and prepend methods then move the block into place. Failures are
 * logged and rethrown as ContextVariableException.
 */
package com.zallador.pg.ctxvar;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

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
 * *SERIALIZABLE* Wrapper for real SOAPEnvelope; the envelope itself is kept transient
 */
public class SoapEnvelopeWrapper implements Serializable {
    
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources( SoapEnvelopeWrapper.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS );
    protected final transient ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    private static final long serialVersionUID = 1L;

    /**
     * Envelope and factory are transient, so neither is carried across serialization.
     */
    private transient SOAPEnvelope soapEnvelope = null;
    private transient SOAPFactory soapFactory = null;

    /**
     * cloneMe decides whether edits reach the caller's envelope (false) or only a deep copy
     * (true). IS_SOAP_11 selects the factory used to create a missing header.
     */
    public SoapEnvelopeWrapper(SOAPEnvelope soapEnvelope, boolean cloneMe, boolean IS_SOAP_11) {
        this.soapEnvelope = (cloneMe ? (SOAPEnvelope) soapEnvelope.cloneOMElement() : soapEnvelope);
        if ( IS_SOAP_11 ) {
            this.soapFactory = new SOAP11Factory();
        } else {
            this.soapFactory = new SOAP12Factory();
        }
    }
    
    protected String getBundleName() {
        return LOG_RES.bundleName();
    }

    /**
     * Creating the header on demand lets callers add blocks to envelopes that had none, but it
     * also means plain reads can add an empty header.
     */
    public SOAPHeader getSoapHeader() {
        SOAPHeader soapHeader = soapEnvelope.getHeader();
        if (soapHeader == null) {
            // Create it if none yet - otherwise cannot add to it
            soapHeader = soapFactory.createSOAPHeader(soapEnvelope);
        }
        return soapHeader;
    }

    SOAPBody getSoapBody() {
        return soapEnvelope.getBody();
    }

    /**
     * Returns a fresh list each call; changing the list does not change the header, but the blocks
     * in it are the live nodes.
     */
    public ArrayList<SOAPHeaderBlock> getHeaderBlocks() {
        ArrayList<SOAPHeaderBlock> hdrList = new ArrayList<SOAPHeaderBlock>();
        SOAPHeader soapHeader = getSoapHeader();
        if (soapHeader != null) {
            Iterator<SOAPHeaderBlock> iter = (Iterator<SOAPHeaderBlock>) soapHeader.examineAllHeaderBlocks();
            while (iter.hasNext()) {
                hdrList.add(iter.next());
            }
        }
        return hdrList;
    }
    
    /**
     * First removes every child element of the header through the iterator, then adds the given
     * blocks in list order, so the header ends up holding exactly the list.
     */
    public void setHeaderBlocks(List<SOAPHeaderBlock> listHeaders) {
        SOAPHeader soapHeader = getSoapHeader();
        Iterator<SOAPHeaderBlock> soapHdrKids = (Iterator<SOAPHeaderBlock>) soapHeader.getChildElements();
        while ( soapHdrKids.hasNext() ) {
            soapHdrKids.next();
            soapHdrKids.remove();
        }
        for (SOAPHeaderBlock soapHeaderBlock : listHeaders) {
            soapHeader.addChild(soapHeaderBlock);
        }
    }

    /**
     * toHeaderBlock has already appended the new block at the end, so the scan also sees it as the
     * last entry. With three old blocks and pos 1, the new block moves before the second block and
     * that block is detached. With pos 3 the scan meets the new block itself and leaves it
     * appended. A larger pos also leaves it at the end.
     */
    public void setHeaderBlockString(String xmlHeaderElement, int pos) throws ContextVariableException {
        SOAPHeader soapHeader = null;
        try {
            soapHeader = getSoapHeader();
            SOAPHeaderBlock newBlock = toHeaderBlock(xmlHeaderElement);
            Iterator<SOAPHeaderBlock> soapHdrKidBlocks = (Iterator<SOAPHeaderBlock>)soapHeader.examineAllHeaderBlocks();
            int idx = 0;
            OMElement soapHdrKid = null;
            while ( soapHdrKidBlocks.hasNext() ) {
                soapHdrKid = soapHdrKidBlocks.next();
                if ( idx == pos ) {
                    // Skips the move when the target position already holds the new block; the
                    // break stops iteration right after the tree was changed.
                    if ( soapHdrKid != newBlock ) {
                        newBlock.detach();
                        soapHdrKid.insertSiblingBefore(newBlock);
                        soapHdrKid.detach();
                        break;
                    }
                }
                idx++;
            }
        } catch (Exception e) {
            LOG_RES.logger().error("0050.0351", new Object[]{pos, e.getMessage(), xmlHeaderElement} );
            throw new ContextVariableException( SoapEnvelopeWrapper.class, e, "0050.0351", pos, e.getMessage(), xmlHeaderElement);
        }
    }

    /**
     * Detaches the block at the given zero-based index and returns true; an index out of range
     * leaves the header unchanged and returns false.
     */
    public boolean removeHeaderBlock(int pos) {
        boolean success = false;
        SOAPHeader soapHeader = null;
        try {
            soapHeader = getSoapHeader();
            Iterator<SOAPHeaderBlock> soapHdrKidBlocks = (Iterator<SOAPHeaderBlock>)soapHeader.examineAllHeaderBlocks();
            int idx = 0;
            OMElement soapHdrKid = null;
            while ( soapHdrKidBlocks.hasNext() ) {
                soapHdrKid = soapHdrKidBlocks.next();
                if ( idx == pos ) {
                    soapHdrKid.detach();
                    success = true;
                }
                idx++;
            }
        } catch (Exception e) {
            LOG_RES.logger().error("0050.0350", new Object[]{pos, e.getMessage(), soapHeader} );
            throw new ContextVariableException( SoapEnvelopeWrapper.class, e, "0050.0350", e.getMessage(), soapHeader);
        }
        return success;
    }
    
    /**
     * The size is taken once up front. Index 0 is then removed that many times, because each
     * removal shifts the rest down: three blocks give three calls on position 0.
     */
    public void removeSoapHeaderBlocks() throws ContextVariableException {
        int sz = getHeaderBlocks().size();
        for ( int idx=0; idx<sz; idx++) {
            // the remaining blocks shift down after each removal
            removeHeaderBlock( 0 );
        }
    }

    /**
     * toHeaderBlock already adds the block as the header's last child, which is what places it at
     * the end.
     */
    public void appendHeaderBlockString(String xmlHeaderElement) throws ContextVariableException {
        try {
            SOAPHeaderBlock newBlock = toHeaderBlock(xmlHeaderElement);
            ArrayList<SOAPHeaderBlock> headers = getHeaderBlocks();
            headers.add(newBlock);
        } catch (Exception e) {
            LOG_RES.logger().error("0050.0348", new Object[]{e.getMessage(), xmlHeaderElement} );
            throw new ContextVariableException( SoapEnvelopeWrapper.class, e, "0050.0348", e.getMessage(), xmlHeaderElement);
        }
    }

    /**
     * The new block starts at the end and is moved before the first child. When it is the header's
     * only child, firstKid is the block itself and nothing moves.
     */
    public void prependHeaderBlockString(String xmlHeaderElement) throws ContextVariableException {
        try {
            SOAPHeaderBlock newBlock = toHeaderBlock(xmlHeaderElement);
            OMNode firstKid = getSoapHeader().getFirstOMChild();
            if (firstKid != newBlock) {
                newBlock.detach();
                firstKid.insertSiblingBefore(newBlock);
            }
            ArrayList<SOAPHeaderBlock> headers = getHeaderBlocks();
            headers.add(0, newBlock);
        } catch (Exception e) {
            LOG_RES.logger().error("0050.0349", new Object[]{e.getMessage(), xmlHeaderElement} );
            throw new ContextVariableException( SoapEnvelopeWrapper.class, e, "0050.0349", e.getMessage(), xmlHeaderElement );
        }
    }

    /**
     * Walks the blocks counting from zero. With three blocks, pos 2 returns the third; pos 3 or a
     * negative pos returns null.
     */
    public SOAPHeaderBlock getHeaderBlock(int pos) {
        SOAPHeaderBlock kid = null;
        int idx = 0;
        boolean foundIt = false;

        SOAPHeader soapHeader = getSoapHeader();
        if (soapHeader != null) {
            Iterator<SOAPHeaderBlock> iter = (Iterator<SOAPHeaderBlock>)soapHeader.examineAllHeaderBlocks();
            while (iter.hasNext()) {
                kid = iter.next();
                if ( idx == pos ) {
                    foundIt = true;
                    break;
                }
                idx++;
            }
        }
        if ( foundIt ) {
            return kid;
        } else {
            return null;
        }
    }

    /**
     * Returns the block's XML as text, or null when the position has no block.
     */
    public String getHeaderBlockString(int pos) throws ContextVariableException {
        SOAPHeaderBlock kid = getHeaderBlock( pos );
        return (kid == null ? null : kid.toString());
    }

    // Builds a header block from the XML string, falling back to the
    // SOAP header's namespace when the element has none.
    SOAPHeaderBlock toHeaderBlock( String xmlHeaderElement ) throws XMLStreamException {
        OMNamespace omNS;
        SOAPHeaderBlock newBlock = null;

        OMElement omKid = AXIOMUtil.stringToOM( xmlHeaderElement );
        omNS = omKid.getNamespace();
        if (omNS == null) {
            omNS = getSoapHeader().getNamespace();
        }
        // addHeaderBlock both creates the block with the parsed element's local name and attaches
        // it to the end of the header. Its content is then filled in by addNodes.
        newBlock = getSoapHeader().addHeaderBlock(omKid.getLocalName(), omNS);
        addNodes( omKid, newBlock );
        return newBlock;       
    }
    
    // recursive addition of the OM nodes to another OM node container
    private void addNodes(OMContainer omSrc, OMContainer omTgt) {
        // Child elements are deep-cloned, leaving the source tree as it was. Other nodes, such as
        // text, are moved instead.
        OMNode omNode = null;
        Iterator<OMNode> it = omSrc.getChildren();
        while (it.hasNext()) {
            omNode = it.next();
            if (omNode instanceof OMElement) {
                OMElement omE = (OMElement) omNode;
                OMElement omClone = omE.cloneOMElement();
                omTgt.addChild(omClone);
            } else {
                // The node is removed from the source through the iterator before being added to
                // the target, so it has a single parent and iteration over the source stays valid.
                it.remove();
                omTgt.addChild(omNode);
            }
        }
     }
}
