/*
 * Picks a mediator factory for a configuration element from an injected set, falling back to the
 * Synapse global factory registry when none fits. getMediator matches on the tag QName and on the
 * service type inferred from the element, while getMediatorFactory matches on the tag alone. Both
 * read the set through getFactories, which creates an empty one on first use.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.PGODataServiceFactory;
import com.zallador.pg.service.rest.PGRestServiceFactory;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.ServiceTypeUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.MediatorFactoryFinder;

/**
 * Creates mediators for all services regardless of kind (REST, SOAP, OData). Acts as controller for mediator and mediator factory
 * creation.
 */
public class MediatorFactoryManager implements IMediatorProvider, IMediatorFactoryProvider {

	public static final String BEAN_NAME = "mediatorFactoryManager";
    static WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE).logger();

	Set<MediatorFactory> factories;

	/**
	 * Clears the shared set, which also empties any set passed to setFactories, then drops the
	 * reference so that getFactories later starts a new one.
	 */
	private void shutdown(){
		factories.clear();
		factories = null;
	}

    /**
     * Creates the mediator for the given configuration element, using the first configured factory that matches its tag
     * and service type, and falling back to the Synapse mediator factories otherwise.
     */
    @Override
    public Mediator getMediator(OMElement omEl, Properties prop) {

    	Mediator mediator = null;

        QName qName = omEl.getQName();
    	// A factory whose tag matches is still skipped when ServiceTypeUtils.supports rejects its
    	// class for this type.
    	ServiceType serviceType = getServiceType(omEl);

        for (MediatorFactory factory : this.getFactories()) {

    		Class<? extends MediatorFactory> factoryClass = factory.getClass();

    		if (factory.getTagQName().equals(qName) && ServiceTypeUtils.supports(factoryClass, serviceType)) {

                mediator = factory.createMediator(omEl, prop);
                logger.trace("0010.0222", new Object[]{factoryClass.getSimpleName(), qName});
                break;
    		}
        }

        // Also reached when the matching factory returned null; the finder gets an empty
        // Properties, not prop.
        if (mediator == null) {
            logger.trace("0010.0223",qName);
            mediator = MediatorFactoryFinder.getInstance().getMediator(omEl, new Properties());
        }

        return mediator;
    }

    /**
     * Returns the service type based on the VSD element attribute
     */
    private ServiceType getServiceType(OMElement vsd) {

    	// OData is tested first, so an element passing both checks counts as OData; anything else
    	// is SOAP.
    	if (PGODataServiceFactory.isODataService(vsd)) {
    		return ServiceType.ODATA;
    	}

    	if (PGRestServiceFactory.isRestService(vsd)) {
    		return ServiceType.REST;
    	}

    	return ServiceType.SOAP;
    }

    @SuppressWarnings("rawtypes")
	@Override
    public MediatorFactory getMediatorFactory(QName qn) {

    	MediatorFactory mf = null;

    	for (MediatorFactory factory : this.getFactories()) {

    		// mf is reset on each miss, so it is non-null only after a tag match.
    		mf = factory.getTagQName().equals(qn) ? factory : null;

    		if (mf != null)
                break;
    	}

    	if (mf == null) {

    	    // Creates a new instance of the class Synapse registered for this QName; an unknown
    	    // QName or a failed instantiation returns null.
    	    Class mfCls = MediatorFactoryFinder.getInstance().getFactoryMap().get(qn);

    		if (mfCls != null) {
    			try {
    				mf = (MediatorFactory) mfCls.newInstance();
    			} catch(Exception e) {
    				logger.error("0010.0224",qn,e);
    			}
    		}
    	}

    	return mf;
    }

	public Set<MediatorFactory> getFactories() {

    	if (factories == null) {
    		factories = new HashSet<MediatorFactory>();
    	}

		return factories;
	}

	public void setFactories(Set<MediatorFactory> factories) {
		this.factories = factories;
	}
}
