/*
 * Builds list mediators by turning each child element of a configuration element into a mediator
 * and appending it to a ListMediator. The IMediatorProvider that does the element-to-mediator
 * resolution is either injected through the setter or looked up once from the configuration beans
 * and then kept in the field.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.util.ConfigUtil;

import java.util.Iterator;
import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorFactory;
import org.apache.synapse.mediators.ListMediator;

public abstract class AbstractListMediatorFactory extends AbstractMediatorFactory
{	
	IMediatorProvider mediatorProvider;
	
	protected void addChildren(final OMElement el, final ListMediator m, final Properties props)
	{
		// Children are added in document order, so the list mediator runs them in the order they
		// appear in the configuration.
		final Iterator it = el.getChildElements();
		while (it.hasNext())
		{
			final OMElement child = (OMElement) it.next();
			final Mediator med = getMediator(child, props);
			// A null result, whether from an unknown element or a missing provider, stops the
			// whole build with PGException.
			if (med == null)
			{
				throw new PGException(this.getClass(), "0070.0074", child.getQName());
			}
			m.addChild(med);
		}
	}
	
	protected Mediator getMediator(final OMElement child, final Properties prop)
	{
		Mediator mediator = null;
		final IMediatorProvider medProv = getMediatorProvider();
		if (medProv != null)
		{
			mediator = medProv.getMediator(child, prop);
		}
		return mediator;
	}

	public void setMediatorProvider(final IMediatorProvider mediatorProvider)
	{
		this.mediatorProvider = mediatorProvider;
	}

	protected IMediatorProvider getMediatorProvider()
	{
		// The lookup runs on the first use only; a provider set through the setter beforehand is
		// never replaced.
		if (mediatorProvider == null)
		{
			mediatorProvider = (IMediatorProvider) ConfigUtil.getInstance().getBean("mediatorProvider");
		}
		return mediatorProvider;
	}
}
