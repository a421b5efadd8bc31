/*
 * Turns a requireAPIKey element into a RequireApiKeyMediator that takes no settings from the
 * element; null or any other tag yields null.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.RequireApiKeyMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

public class RequireApiKeyMediatorFactory implements MediatorFactory {

    private static final QName REQUIRE_API_KEYQ = new QName("http://ws.apache.org/ns/synapse","requireAPIKey");
    private static final QName ATTR_NAME        = new QName("name");

    @Override
    public Mediator createMediator(OMElement elem, Properties props) {

        Mediator apiKeyMediator = null;

        // Returning null lets MediatorFactoryManager.getMediator fall back to the Synapse finder;
        // no attribute of the element is read.
        if (elem != null && elem.getQName().equals(getTagQName()) ) {
            apiKeyMediator = new RequireApiKeyMediator();
        }

        return apiKeyMediator;
    }

    @Override
    public QName getTagQName() {
        
        return REQUIRE_API_KEYQ;
    }
}
