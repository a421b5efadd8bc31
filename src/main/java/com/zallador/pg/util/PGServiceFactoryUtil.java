package com.zallador.pg.util;

import com.zallador.pg.config.PGService;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.mediators.factory.IMediatorFactoryProvider;
import com.zallador.pg.mediators.factory.IMediatorProvider;
import com.zallador.pg.service.Service;

import org.apache.axiom.om.OMElement;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * All mediators that need to create PG services should delegate the calls to this class.
 */
public class PGServiceFactoryUtil {
    /**
     * Static initializers run in textual order. cfgFile must stay above ctx, and ctx above the
     * static block that reads it.
     */
    static String cfgFile = "/resources/conf/resources/pg-mediators.xml";

    // the service factory bean taken from the spring context
    static PGServiceFactory serviceFactory;

    // Just a reference to the spring context
    static ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(cfgFile);

    /*
     * Create service factory once during static initialization.
     */
    static {
        // The Spring context loads on first use of this class. A failure here makes later accesses
        // to the class throw NoClassDefFoundError for the rest of the JVM's life.
        serviceFactory = (PGServiceFactory) ctx.getBean("pgServiceFactory");
    }

    public static IMediatorFactoryProvider getFactoryProvider() {
        // Looked up on every call, so the instance returned follows the bean's scope.
        return (IMediatorFactoryProvider) ctx.getBean("mediatorFactoryProvider");
    }

    public static IMediatorProvider getMediatorProvider() {
        return (IMediatorProvider) ctx.getBean("mediatorProvider");
    }

    public static PGServiceFactory getServiceFactory() {
        return serviceFactory;
    }

    public static PGService createService(String vsdXml) {
        PGServiceFactory factory = PGServiceFactoryUtil.getServiceFactory();
        // transform the vsd input into OMElement for the framework to create service
        OMElement xml = factory.transform(vsdXml);
        // The created service must be a PGService or the cast fails; createRestService returns
        // other Service types.
        return (PGService) factory.createService(xml);
    }

    /**
     * Returns the PGService instance for the OMElement representing vsd.xml.
     * 
     * @param vsdEl The vsd.xml object model tree
     * @return The PGService for this tree representation
     */
    public static PGService createService(OMElement vsdEl) {
        return (PGService) serviceFactory.createService(vsdEl);
    }

    public static Service createRestService(OMElement vsdEl) {
        return serviceFactory.createService(vsdEl);
    }
}
