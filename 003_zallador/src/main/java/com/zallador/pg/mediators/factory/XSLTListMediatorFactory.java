package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.xslt.XSLTListMediator;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

/**
 * Builds the XSLT list mediator from an "xsltTransformation" element in the Synapse namespace.
 */
public class XSLTListMediatorFactory extends AbstractListMediatorFactory
{

	public static final QName LIST_Q = new QName(
			"http://ws.apache.org/ns/synapse", "xsltTransformation");

	/**
	 * Method to return the QName of the request's tag for which this factory
	 * will create a mediator
	 * 
	 * @return the QName of the tag for which this factory can be used to create
	 *         the respective mediator
	 */
	public QName getTagQName()
	{
		return LIST_Q;
	}

	protected Mediator createSpecificMediator(OMElement elem, Properties properties)
	{
		XSLTListMediator mediator = new XSLTListMediator();
		// Only the first "xsltList" child is read; any further ones are ignored.
		Iterator listIterator = elem.getChildrenWithLocalName("xsltList");
		OMElement listElements = null;
		if (listIterator != null && listIterator.hasNext())
		{
			listElements = (OMElement) listIterator.next();
		}
		// Without an "xsltList" child the mediator is returned with no children.
		if (null != listElements)
		{
			addChildren(listElements, mediator, properties);
		}
		return mediator;
	}

}
