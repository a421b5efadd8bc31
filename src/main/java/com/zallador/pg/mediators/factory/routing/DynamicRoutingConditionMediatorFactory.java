/*
 * Builds a ConditionMediator from a Synapse "condition" XML element. The element's "variable"
 * attribute picks the condition type, and each child "property" element adds a name and value
 * entry to that condition's props. If the attribute is empty or names no known type, the mediator
 * is returned without a condition and the children are not read.
 */
package com.zallador.pg.mediators.factory.routing;

import com.zallador.pg.mediators.routing.AbstractCondition;
import com.zallador.pg.mediators.routing.ConditionMediator;
import com.zallador.pg.mediators.routing.ContextVariableRoutingCondition;
import com.zallador.pg.mediators.routing.HeaderBasedRoutingCondition;
import com.zallador.pg.mediators.routing.IContextCondition;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.config.xml.AbstractMediatorFactory;

public class DynamicRoutingConditionMediatorFactory extends AbstractMediatorFactory {
	
	/**
	 * The condition and property elements are in the Synapse namespace, while the variable, name
	 * and value attributes have no namespace.
	 */
	public static final QName CONDITION_Q = new QName(
            SynapseConstants.SYNAPSE_NAMESPACE, "condition");
	public static final QName VAR_Q = new QName("variable");
	public static final QName PROP_Q = new QName(
			SynapseConstants.SYNAPSE_NAMESPACE, "property");
	public static final QName NAME_Q = new QName("name");
	public static final QName VALUE_Q = new QName("", "value");


	public Mediator createSpecificMediator(OMElement elem, Properties props) {
		ConditionMediator mediator = new ConditionMediator();
		if(elem != null) {
			String var = elem.getAttributeValue(VAR_Q);
			if(!StringUtils.isEmpty(var)) {
				IContextCondition condition = buildCondition(var);
				if(condition != null) {
					Iterator<?> iter =  elem.getChildrenWithName(PROP_Q);
					while (iter.hasNext()) {
						OMElement prop = (OMElement)iter.next();
						String attributeValue = prop.getAttributeValue(NAME_Q);
						String text = prop.getText();
						// Element text wins, and the "value" attribute is read only when the text
						// is empty, so <property name="a" value="b"/> stores a=b.
						if(StringUtils.isEmpty(text)) {
							text = prop.getAttributeValue(VALUE_Q);
						}
						condition.getProps().put(attributeValue, text);
					}
					mediator.setCondition(condition);
				}
			}
		}
		return mediator;
	}
	
	/**
	 * Matches "context" or "header" ignoring case, so "Header" gives a
	 * HeaderBasedRoutingCondition. Any other value returns null, which the caller treats as no
	 * condition. Being protected, it can be overridden to accept more values.
	 */
	protected IContextCondition buildCondition(String var) {
		AbstractCondition condition = null;
		if("context".equalsIgnoreCase(var)) {
			condition = new ContextVariableRoutingCondition();
		} else if("header".equalsIgnoreCase(var)) {
			condition = new HeaderBasedRoutingCondition();
		}
		return (IContextCondition) condition;
	}

	public QName getTagQName() {
		return CONDITION_Q;
	}
}
