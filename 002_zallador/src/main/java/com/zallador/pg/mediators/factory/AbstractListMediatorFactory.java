/*
 * Base for factories that build list mediators from XML: each child element is turned into a
 * mediator through an IMediatorProvider and appended to the list in document order. The provider
 * is either injected through the setter or looked up once from the bean container and then kept.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;

import java.util.Iterator;
import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorFactory;
import org.apache.synapse.mediators.ListMediator;

/**
 * The abstract class for list mediators factory. It provides means for adding of
 * children mediators.
 * 
 */
public abstract class AbstractListMediatorFactory extends
		AbstractMediatorFactory {
	
	IMediatorProvider mediatorProvider;
	
	protected void addChildren(OMElement element,
			ListMediator listMediator, Properties properties) {
		
		Mediator childMediator;
		
		for (Iterator iterator = element.getChildElements(); iterator.hasNext();) {			
			OMElement child = (OMElement) iterator.next();			
						
			childMediator = getMediator(child, properties);

			// An unresolvable child aborts the whole build with exception code 0002.0032, carrying
			// the child's qualified name.
			if (childMediator == null) {
				IExceptionProvider exceptionProvider = (IExceptionProvider) ConfigProvider
				.getInstance().getBeanProvider()
				.getBean("exceptionProvider");
				throw exceptionProvider.getException(null, this.getClass(), "0002.0032",
					new Object[] { child.getQName() }, new Properties());
			}	
			listMediator.addChild(childMediator);				
		}
	}

	protected Mediator getMediator(OMElement child,
			Properties properties) {
		Mediator mediator = null;
		// Goes through the getter so the lazy bean lookup runs; with no provider the result is
		// null.
		IMediatorProvider mediatorProviderLocal = getMediatorProvider();
		if (mediatorProviderLocal != null)
		{
			mediator = mediatorProviderLocal.getMediator(child, properties);
		}
		return mediator;
	}
	
	public void setMediatorProvider(IMediatorProvider mediatorProvider) {
		this.mediatorProvider = mediatorProvider;
	}

	protected IMediatorProvider getMediatorProvider() {
		// Looked up only while no provider has been set, so an injected provider is not replaced.
		if (mediatorProvider == null)
		{
			mediatorProvider = (IMediatorProvider) ConfigProvider
			    .getInstance().getBeanProvider()
			    .getBean("mediatorProvider");
		}
		return mediatorProvider;
	}
}
