/*
 * Turns one SCA composite XML element into its name plus the parts the deployment code works with.
 * The constructor reads the composite's "name" attribute, then walks each direct child element and
 * looks inside it for a tag whose local name starts with the mediator prefix. That tag sorts the
 * child as the virtual service, the registered consumer names element, or one more consumer
 * application. For the virtual service and consumer application kinds, a component object is built
 * from the same element and kept beside the raw element. The static helpers match child elements
 * by local name only.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.logging.PGLoggingResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

public class ScaCompositeConfiguration
{
    static PGLoggingResources LOG_RES = 
        new PGLoggingResources(ScaDeploymentPayload.class, 
            PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    private static final String NAME_ATTR = "name";
    
    /**
     * Matched with startsWith, so any tag beginning with this prefix counts as an implementation
     * type, including the three full tags below and any other suffix.
     */
    static final String IMPL_TAG_PREFIX = "implementation.mediator";
    static final String VS_IMPL_TAG = "implementation.mediator.vs";
    static final String RCN_IMPL_TAG = "implementation.mediator.rcn";
    static final String CA_IMPL_TAG = "implementation.mediator.ca";
   
    protected String name;
    protected OMElement vsElement;
    protected VirtualServiceComponent vsComponent;
    protected OMElement rcnElement;
    protected List<OMElement> caElements;
    protected List<ConsumerApplicationComponent> caComponents;
    
    public ScaCompositeConfiguration(
        OMElement inElem) throws DatatypeConfigurationException
    {
        name = getAttributeValue(
            inElem, XMLConstants.NULL_NS_URI, NAME_ATTR);

        // The lists must exist before extractComponents runs, because it appends to them and sets
        // the element fields.
        vsElement = null;
        vsComponent = null;
        rcnElement = null;
        caElements = new ArrayList<OMElement>();
        caComponents = new ArrayList<ConsumerApplicationComponent>();
        
        extractComponents(inElem);
    }

    /**
     * Returns null when the composite element had no unqualified name attribute, unless setName
     * has changed it since.
     */
    public String getName()
    {
        return name;
    }
    
    public void setName(String inName)
    {
        name = inName;
    }
    
    public OMElement getVirtualServiceElement()
    {
        return vsElement;
    }

    public VirtualServiceComponent getVirtualServiceComponent()
    {
        return vsComponent;
    }
    
    public OMElement getRegisteredConsumerNamesElement()
    {
        return rcnElement;
    }

    /**
     * Returns the live list, so callers that change it change this object; its order matches
     * getConsumerApplicationComponents entry for entry.
     */
    public List<OMElement> getConsumerApplicationElements()
    {
        return caElements;
    }
    
    public List<ConsumerApplicationComponent> getConsumerApplicationComponents()
    {
        return caComponents;
    }
    
    private static final String NL = 
        System.getProperty("line.separator"); 
    
    /**
     * Builds a multi-line dump using the platform line separator; elements are printed through
     * their own toString, and an absent vs or rcn element prints as null.
     */
    public String inspect()
    {
        StringBuilder buff = 
            new StringBuilder(
                "ScaCompositeConfiguration:");

        buff.append(NL).append("...compositeName(");
        buff.append(name).append(")");
        
        buff.append(NL).append("...vs element(");
        buff.append(vsElement).append(")");
        
        if (vsComponent == null)
        {
            buff.append(NL).append("...vs component(NULL)");
        }
        else
        {
            buff.append(NL).append("...vs component(");
            buff.append(vsComponent.inspect()).append(")");
        }
        
        buff.append(NL).append("...rcn element(");
        buff.append(rcnElement).append(")");
        
        buff.append(NL).append("...ca elements:");
        for (OMElement nextElem : caElements)
        {
            buff.append(NL).append("......");
            buff.append(nextElem);
        }
        
        buff.append(NL).append("...ca components:");
        for (ConsumerApplicationComponent nextComp : caComponents)
        {
            buff.append(NL).append(nextComp.inspect()).append(")");
        }
        
        return buff.toString();
    }
    
    /**
     * Appends to inList without clearing it and looks only at direct element children, skipping
     * text and other nodes. The match is an exact, case-sensitive local-name comparison that
     * ignores namespaces.
     */
    public static void filterChildren(
        List<OMElement> inList,
        OMElement inElem,
        String inTagToMatch)
    {
        Iterator childrenIter = inElem.getChildren();
        while (childrenIter.hasNext())
        {
            Object nextChild = childrenIter.next();
            if (nextChild instanceof OMElement)
            {
                OMElement nextElem = (OMElement)nextChild;
                String childTag = nextElem.getLocalName();
                if (childTag.equals(inTagToMatch))
                {
                    inList.add(nextElem);
                }
            }
        }
    }
    
    /**
     * Keeps scanning after the first hit, but the result is still true if any direct element child
     * has the tag and false when there are none; inTagToMatch must not be null because equals is
     * called on it.
     */
    public static boolean hasMatchingChild(
        OMElement inElem,
        String inTagToMatch)
    {
        boolean rc = false;
        Iterator childrenIter = inElem.getChildren();
        while (childrenIter.hasNext())
        {
            Object nextChild = childrenIter.next();
            if (nextChild instanceof OMElement)
            {
                OMElement nextElem = (OMElement)nextChild;
                rc = (rc || inTagToMatch.equals(nextElem.getLocalName()));
            }
        }
        
        return rc;
    }
    
    /**
     * Children are handled in document order. A second vs or rcn child replaces the earlier one,
     * while ca children accumulate. A child with no implementation tag yields null and reaches the
     * info branch.
     */
    private void extractComponents(OMElement inElem) throws DatatypeConfigurationException
    {
        Iterator childrenIter = inElem.getChildren();
        while (childrenIter.hasNext())
        {
            Object nextChild = childrenIter.next();
            if (nextChild instanceof OMElement)
            {
                OMElement nextElem = (OMElement)nextChild;
                
                String implType = extractImplementationType(nextElem);
                LOG_RES.logger().trace("0050.0515", new Object[] {implType});
                if (VS_IMPL_TAG.equals(implType))
                {
                    vsElement = nextElem;
                    // The component is built from the same element that is stored, so the two stay
                    // paired.
                    vsComponent = new VirtualServiceComponent(vsElement);
                }
                else if (RCN_IMPL_TAG.equals(implType))
                {
                    rcnElement = nextElem;
                }
                else if (CA_IMPL_TAG.equals(implType))
                {
                    caElements.add(nextElem);
                    caComponents.add(new ConsumerApplicationComponent(nextElem));
                }
                else
                {
                    LOG_RES.logger().info("0050.0515", new Object[] {implType});
                }
            }
        }
        
        // The check skips building the parameter array when tracing is off.
        if (LOG_RES.logger().isTraceEnabled())
        {
            Object[] params = {
                vsElement != null,
                String.valueOf(caComponents.size())};
            LOG_RES.logger().trace("0050.0514", params);
        }
    }
    
    /**
     * Scans every child and keeps the last match, so children implementation.mediator.vs followed
     * by implementation.mediator.ca give the ca tag. Returns null when no child matches.
     */
    private String extractImplementationType(OMElement inElem)
    {
        String returnType = null;
        
        Iterator childrenIter = inElem.getChildren();
        while (childrenIter.hasNext())
        {
            Object nextChild = childrenIter.next();
            if (nextChild instanceof OMElement)
            {
                OMElement nextElem = (OMElement)nextChild;
                String localName = nextElem.getLocalName();
                if (localName.startsWith(IMPL_TAG_PREFIX))
                {
                    returnType = localName;
                }
            }
        }
        
        return returnType;
    }
    
    /**
     * Applies filterChildren to each child of inElem in turn, so matches among grandchildren are
     * appended in document order.
     */
    private static void filterGrandChildren(
        List<OMElement> inList,
        OMElement inElem,
        String inTagToMatch)
    {
        Iterator childrenIter = inElem.getChildren();
        while (childrenIter.hasNext())
        {
            OMElement nextChild = (OMElement)childrenIter.next();
            ScaCompositeConfiguration.filterChildren(
                inList,
                nextChild,
                inTagToMatch);
                
        }
    }
    
    /**
     * The first string is used as the namespace URI of the QName. With XMLConstants.NULL_NS_URI,
     * as the constructor passes it, the lookup targets an attribute in no namespace; an absent
     * attribute yields null.
     */
    private String getAttributeValue(
        OMElement inElem,
        String inNamespaceAbbrev,
        String inAttrName)
    {
        QName attrQname = 
            new QName(inNamespaceAbbrev, inAttrName);

        OMAttribute attr = inElem.getAttribute(attrQname);
        return attr == null ? null : attr.getAttributeValue();
    }
}
