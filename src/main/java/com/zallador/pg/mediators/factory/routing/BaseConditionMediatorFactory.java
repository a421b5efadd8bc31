/*
 * Builds a TransformationConditionMediator from a transformationCondition element. It reads the
 * variable, operator and value attributes, trims each, and checks the triple with VariableUtils
 * before creating the mediator. The check therefore runs once, while the configuration is built,
 * rather than for each message.
 */
package com.zallador.pg.mediators.factory.routing;

import com.zallador.pg.common.VariableUtils;
import com.zallador.pg.mediators.TransformationConditionMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorFactory;

/**
 *
 * Factory class for TransformationConditionMediator.
 *
 *
 */
public class BaseConditionMediatorFactory extends AbstractMediatorFactory {

	/** Qname of factory class */
	public static final QName CONDITION_Q = new QName("http://ws.apache.org/ns/synapse", "transformationCondition");

	/** Qname of variable attribute */
	public static final QName VAR_Q = new QName("transformationVariable");

	/** Qname of operator attribute */
	public static final QName OPERATOR_Q = new QName("transformationConditionOperator");

	/** Qname of value attribute */
	public static final QName VALUE_Q = new QName("transformationConditionValue");

	@Override
	public Mediator createSpecificMediator(OMElement elem, Properties props) {
		// The three attributes are unqualified, so they are looked up without the synapse
		// namespace and must be written without a prefix.
		String variable = elem.getAttributeValue(VAR_Q).trim();
		String operator = elem.getAttributeValue(OPERATOR_Q).trim();
		String value = elem.getAttributeValue(VALUE_Q).trim();

		VariableUtils.validateVariableCondition(variable, operator, value);

		return new TransformationConditionMediator(variable, operator, value);
	}

	@Override
	public QName getTagQName() {
		return CONDITION_Q;
	}

}
