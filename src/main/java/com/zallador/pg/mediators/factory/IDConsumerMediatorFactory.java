/*
 * Builds an IDConsumerMediator from an <id-consumer> element, reading its anonymous flag, consumer
 * identification rule, name and an optional XPath with its namespace map; a null or differently
 * named element yields null.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.consumers.ConsumerIDType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.IDConsumerMediator;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

/**
 * Factory class for {@link IDConsumerMediator}.
 * 
 * 
 */
public class IDConsumerMediatorFactory implements MediatorFactory {

    private static final QName IDCON_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "id-consumer");
    private static final QName ATTR_ANON_Q = new QName("allow-anon");
    private static final QName ATTR_RULE_Q = new QName("rule");
    private static final QName ATTR_NAME_Q = new QName("name");

    private static final QName CONTENT_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "content");
    private static final QName XPATH_ATTR_Q = new QName("xpath");
    private static final QName NS_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "namespace");
    private static final QName PREFIX_ATTR_Q = new QName("prefix");
    private static final QName URI_ATTR_Q = new QName("uri");

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            IDConsumerMediatorFactory.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    /**
     * Logger handed to PGMediatorUtility.processXPath.
     */
    WmJournalLogger log = LOG_RES.logger();

    @Override
    public Mediator createMediator(OMElement elem, Properties props) {
        IDConsumerMediator idConsMediator = null;
        if (elem != null && elem.getQName().equals(getTagQName())) {
            idConsMediator = new IDConsumerMediator();

            OMAttribute anonEl = elem.getAttribute(ATTR_ANON_Q);
            if (anonEl != null) {
                // Boolean.valueOf is true only for "true", ignoring case, so a present attribute
                // with any other value turns anonymous access off; an absent one keeps the
                // mediator default.
                idConsMediator.setAnonAllowed(Boolean.valueOf(anonEl.getAttributeValue()));
            }

            String rule = elem.getAttributeValue(ATTR_RULE_Q);

            if (!StringUtils.isEmpty(rule)) {
                // The rule must match a ConsumerIDType constant exactly, with no trimming or case
                // change, or valueOf throws IllegalArgumentException.
                idConsMediator.setRuleType(ConsumerIDType.valueOf(rule));
            }
            
            String name = elem.getAttributeValue(ATTR_NAME_Q);
            // An empty or missing name leaves the mediator's name untouched.
            if (StringUtils.isNotEmpty(name)) {
                idConsMediator.setName(name);
            }
            
            // read xpath config from policy config
            OMElement e = elem.getFirstChildWithName(CONTENT_Q);
            if (e != null) {
                // processXPath returns the expression and fills this fresh map, and both are then
                // stored together on the mediator.
                Map<String, String> nsMap = new HashMap<String, String>();
                String xpathExpr = PGMediatorUtility.processXPath(e, this.getClass(), log, nsMap);
                
                // Set xpath expression and namespace map on mediator
                idConsMediator.setXPathExpr(xpathExpr);
                idConsMediator.setXPathNSMap(nsMap);
            }


        }
        return idConsMediator;
    }


    @Override
    public QName getTagQName() {
        return IDCON_Q;
    }

}
