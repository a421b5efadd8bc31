/*
 * Builds a RuleMediator from a rule element: an optional xpath attribute, evaluated with the
 * prefixes declared in namespace child elements, plus child mediators parsed from every other
 * child element. Namespace children are collected into a prefix-to-URI map passed to setXPath, and
 * processChildren skips them so they are not parsed as mediators. A child for which getMediator
 * returns null stops parsing with a PGException.
 */
package com.zallador.pg.mediators.factory.routing;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.factory.AbstractListMediatorFactory;
import com.zallador.pg.mediators.routing.RuleMediator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.mediators.ListMediator;

public class RuleMediatorFactory extends AbstractListMediatorFactory {

    /** rule q name */
    private static final QName RULE_Q
            = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "rule");
    /** xpath attribute QName */
    private static final QName XPATH_ATTR_Q
            = new QName("xpath");
    /** namespace element QName */
    private static final QName NS_Q
            = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "namespace");
    /** prefix attribute QName. */
    private static final QName PREFIX_ATTR_Q
            = new QName("prefix");
    /** uri attribute QName. */
    private static final QName URI_ATTR_Q
            = new QName("uri");
    /** Logging resources. */
    private static final PGLoggingResources LOG_RES
            = new PGLoggingResources(RuleMediatorFactory.class,
                                     PGLoggingResources.LoggingFacility.MEDIATORS);
    /**
     * Instance logger that records each namespace declaration at debug level.
     */
    private WmJournalLogger log = LOG_RES.logger();

    @Override
    public Mediator createSpecificMediator(OMElement elem, Properties props) {
        RuleMediator ruleMediator = new RuleMediator();
        // A null element gives an empty RuleMediator rather than an error.
        if(elem != null){
            OMAttribute xpathAttr = elem.getAttribute(XPATH_ATTR_Q);
            // Namespace children are read only when xpath is present; without it no XPath is set
            // and only the child mediators are added.
            if(xpathAttr != null){
                Map<String, String> nsMap = new HashMap<String, String>();

                Iterator nsIter = elem.getChildrenWithName(NS_Q);
                while (nsIter.hasNext()) {
                    OMElement nsEl = (OMElement) nsIter.next();
                    String prefix = nsEl.getAttributeValue(PREFIX_ATTR_Q);
                    String uri = nsEl.getAttributeValue(URI_ATTR_Q);

                    log.debug("0070.0028", new Object[]{prefix, uri});

                    // A repeated prefix keeps the last URI, and a missing prefix or uri attribute
                    // is stored as a null key or value.
                    nsMap.put(prefix, uri);
                }

                ruleMediator.setXPath(xpathAttr.getAttributeValue(), nsMap);
            }
            // Child mediators are processed whether or not the xpath attribute exists.
            processChildren(elem, ruleMediator, props);
        }
        return ruleMediator;
    }

    @Override
    public QName getTagQName() {
        return RULE_Q;
    }

    /**
     * Overrides the inherited child handling so that namespace elements are skipped; the other
     * children are added in document order, so namespace, log, send gives log then send.
     */
    protected void processChildren(OMElement el, ListMediator mediator, Properties props) {
        Iterator it = el.getChildElements();

        while (it.hasNext()) {
            OMElement child = (OMElement) it.next();
            if(!child.getQName().equals(NS_Q)) {
                Mediator med = getMediator(child, props);
                if (med != null) {
                    mediator.addChild(med);
                } else {
                    // The exception carries message code 0070.0027 and the local name of the child
                    // that produced no mediator.
                    throw new PGException("0070.0027", child.getLocalName());
                }
            }
        }

    }
}
