/*
 * Produces an EncryptResponseMediator for the response flow when handed an encrypt element in the
 * synapse namespace. The element's attributes and children are not read, so every mediator it
 * produces is configured the same way.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.EncryptResponseMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

/**
 * This class creates the mediator for encrypt response in Response flow 
 *
 */
public class EncryptResponseMediatorFactory implements MediatorFactory {
    
    private static final QName ENCRYPT_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "encrypt");
    
    @Override
    public Mediator createMediator(OMElement elem, Properties props) {
        EncryptResponseMediator responseencryptMediator = null;
        // Any other element, or null, yields a null mediator rather than an exception.
        if (elem != null && elem.getQName().equals(this.getTagQName()))
		{
                    responseencryptMediator = new EncryptResponseMediator();
                }
        return responseencryptMediator;
    }

    @Override
    public QName getTagQName() {
        return ENCRYPT_Q;
    }
    
}
