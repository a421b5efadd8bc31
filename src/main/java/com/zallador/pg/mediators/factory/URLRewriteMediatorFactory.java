/*
 * Creates a URLRewriteMediator for the urlResponseRewriter element in the Synapse namespace; the
 * class is tagged with the ODATA service type through SupportedServiceTypes.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.URLRewriteMediator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.config.xml.MediatorFactory;

@SupportedServiceTypes(ServiceType.ODATA)
public class URLRewriteMediatorFactory implements MediatorFactory {

    private static final QName URL_REWRITER
            = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "urlResponseRewriter");


    /**
     * No attributes or children are read; a null element or one with a different tag gives null.
     */
    @Override public Mediator createMediator(OMElement elem, Properties p) {
        if (elem != null && elem.getQName().equals(getTagQName())) {
            URLRewriteMediator rewriterMediator = new URLRewriteMediator();
            return rewriterMediator;
        }
        return null;
    }

    @Override public QName getTagQName() {
        return URL_REWRITER;
    }


}
