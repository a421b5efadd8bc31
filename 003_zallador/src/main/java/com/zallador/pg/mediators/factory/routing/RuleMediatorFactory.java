/*
 * Builds a RuleMediator from a rule element. The payload identifiers defined in the element fill
 * the mediator's identifier map. Each remaining child element is turned into a child mediator
 * through the shared mediator factories, and the rule's name is passed along in the properties. A
 * null element yields a rule mediator with no identifiers or children.
 */
package com.zallador.pg.mediators.factory.routing;

import com.zallador.pg.content.identification.IPayloadIdentifierFactory;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.mediators.factory.AbstractListMediatorFactory;
import com.zallador.pg.mediators.routing.RuleMediator;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.ListMediator;

public class RuleMediatorFactory extends AbstractListMediatorFactory implements IPayloadIdentifierFactory
{


	private static final QName RULE_Q = new QName("http://ws.apache.org/ns/synapse", "rule");

	@Override
	public Mediator createSpecificMediator(OMElement elem, Properties props)
	{
		RuleMediator ruleMediator = new RuleMediator();
		if(elem!=null)
		{
			ruleMediator.getPayloadIdentifiers().putAll(convertXMLToPayloadIdentifiersMap(elem));
			processChildren(elem, ruleMediator, props);
		}
		return ruleMediator;
	}

	@Override
	public QName getTagQName()
	{
		return RULE_Q;
	}

	protected void processChildren(OMElement el, ListMediator mediator, Properties props)
	{
		Iterator it = el.getChildElements();
		while (it.hasNext())
		{
			OMElement child = (OMElement) it.next();
			// Namespace and payload children are skipped here; every other child must produce a
			// mediator.
			if (!(child.getQName().equals(NS_Q)) && !(child.getQName().equals(PAYLOAD_Q)))
			{
				//Pass rule name if it exists in rule configuration.
				String ruleName = el.getAttributeValue(new QName("", "name"));
				// The name is put into the caller's props before each child is built, so child
				// factories can read it under "ruleName". The entry stays in props after this
				// method returns.
				if (ruleName != null && !ruleName.isEmpty())
				{
					props.put("ruleName", ruleName);
				}
				Mediator med = getMediator(child, props);
				if (med != null)
				{
					mediator.addChild(med);
				}
				else
				{
					// A child for which no mediator can be built stops the build with error
					// 0070.0027, naming the child's local name.
					throw new PGException(RuleMediatorFactory.class, "0070.0027", child.getLocalName());
				}
			}
		}

	}

}
