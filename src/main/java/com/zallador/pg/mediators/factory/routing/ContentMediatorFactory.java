package com.zallador.pg.mediators.factory.routing;

import com.zallador.pg.mediators.factory.AbstractListMediatorFactory;
import com.zallador.pg.mediators.routing.ContentMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

/**
 * 
 * Factory class for ContentMediator.
 *
 *
 */
public class ContentMediatorFactory extends AbstractListMediatorFactory {

	/** Qname of content tag */
	public static final QName CONTENT_Q = new QName("http://ws.apache.org/ns/synapse", "content");

	/**
	 * @see AbstractMediatorFactory#createSpecificMediator(OMElement, Properties)
	 * @param elem
	 *            {@link OMElement}
	 * @param props
	 *            {@link Properties}
	 * @return {@link Mediator}
	 */
	@Override
	public Mediator createSpecificMediator(OMElement elem, Properties props) {
		// Child elements of the content element become children of the ContentMediator.
		ContentMediator contentMediator = new ContentMediator();
		addChildren(elem, contentMediator, props);
		return contentMediator;
	}

	/**
	 * @see AbstractMediatorFactory#getTagQName()
	 * @return QName
	 */
	@Override
	public QName getTagQName() {
		// The content element in the synapse namespace is mapped to this factory.
		return CONTENT_Q;
	}

}
