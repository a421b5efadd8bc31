/*
 * Builds a RuleMediator from a Synapse rule element. The element's payload-identifier children are
 * converted into the mediator's identifier map. Every other child element, except the namespace
 * and payload tags, becomes a child mediator. When the rule's name attribute is present and
 * non-empty, it is copied into the shared properties under ruleName before each child is built, so
 * the child factories can read it.
 */
package com.zallador.pg.mediators.factory.routing;

import com.zallador.pg.content.identification.IPayloadIdentifierFactory;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.mediators.factory.AbstractListMediatorFactory;
import com.zallador.pg.mediators.routing.RuleMediator;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.ListMediator;

/**
 * <code>RuleMediator</code> factory for synapse.
 *
 *
 */
public class RuleMediatorFactory extends AbstractListMediatorFactory implements IPayloadIdentifierFactory {

	/** tag qname */
	private static final QName RULE_Q = new QName("http://ws.apache.org/ns/synapse", "rule");

	@Override
	public Mediator createSpecificMediator(OMElement elem, Properties props) {

		RuleMediator ruleMediator = new RuleMediator();

		// A null element yields an empty rule with no identifiers and no children.
		if (elem != null) {
			// child elements are the different CT & SOAP payloads
			ruleMediator.getPayloadIdentifiers().putAll(convertXMLToPayloadIdentifiersMap(elem));
			processChildren(elem, ruleMediator, props);
		}

		return ruleMediator;
	}

	@Override
	public QName getTagQName() {
		return RULE_Q;
	}

	/**
	 * Customized processChildren that also puts the rule name into the properties
	 * 
	 * @param el
	 * 
	 * @param mediator
	 * 
	 * @param props
	 * 
	 */
	@Override
	protected void processChildren(OMElement el, ListMediator mediator, Properties props)
	{
		Iterator it = el.getChildElements();
		while (it.hasNext()) {
			OMElement child = (OMElement) it.next();
			// Namespace and payload children feed the identifier map built in
			// createSpecificMediator and are not turned into mediators.
			if (!child.getQName().equals(NS_Q)
				&& !child.getQName().equals(PAYLOAD_Q))
			{
				// custom rule property
				String ruleName = el.getAttributeValue(new QName("", "name"));
				if (ruleName != null && !ruleName.isEmpty()) {
					props.put("ruleName", ruleName);
				}
				Mediator med = getMediator(child, props);
				if (med != null) {
					mediator.addChild(med);
				} else {
					// A child for which getMediator returns null aborts the whole rule build with
					// error 0070.0027, naming that child's local name.
					throw IExceptionProvider.inst().getException(null, RuleMediatorFactory.class, "0070.0027", child.getLocalName());
				}
			}
		}
	}

}
